// Stand-in for the Facebook Android SDK 3.x com.facebook.RequestBatch: Graph requests run together,
// answered in the order they were added.
package com.facebook;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RequestBatch extends AbstractList<Request> {
    private final List<Request> requests = new ArrayList<Request>();

    @Override
    public Request get(int i) {
        return requests.get(i);
    }

    @Override
    public int size() {
        return requests.size();
    }

    @Override
    public void add(int i, Request request) {
        requests.add(i, request);
    }
}
