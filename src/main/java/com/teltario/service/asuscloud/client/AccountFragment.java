package com.teltario.service.asuscloud.client;

import android.app.Fragment;

/** Base of the pages of ASUSAccountLoginActivity. */
public class AccountFragment extends Fragment {
    /** Up or back on a page: back to the startup page unless the page does more. */
    public void onHomeAsUp() {
        ((AsusLoginProxy) getActivity()).turnToPage(0);
    }
}
