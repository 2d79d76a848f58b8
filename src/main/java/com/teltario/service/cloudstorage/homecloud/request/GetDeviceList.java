/*
 * Fetches the user's devices from the directory host rather than through a tunnel. The body
 * carries the user id and ticket, and each device element of the answer becomes an HcDevice.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import com.teltario.service.cloudstorage.homecloud.HcDevice;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The devices bound to the user, from the device directory. */
public class GetDeviceList extends HcAwsRequest<List<HcDevice>> {
    private static final String HOST = "device.homecloud.example";

    public GetDeviceList(UserContext userContext) throws HcOperationException {
        // When a system property named "host." followed by the default host is set, its value
        // replaces the host; otherwise the default is used.
        super(userContext, "https://" + System.getProperty("host." + HOST, HOST) + "/device/list/",
                xml("devicelist", "userid", userContext.getUserId(), "ticket", userContext.getUserTicket()));
    }

    @Override
    public List<HcDevice> onReceiveResponse(HttpResponse response) throws HcOperationException {
        NodeList nodes = answer(response).getElementsByTagName("device");
        List<HcDevice> devices = new ArrayList<HcDevice>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Element device = (Element) nodes.item(i);
            // Missing children give null fields, and an answer with no device elements gives an
            // empty list.
            devices.add(new HcDevice(text(device, "id"), text(device, "name"), text(device, "accesscode")));
        }
        return devices;
    }
}
