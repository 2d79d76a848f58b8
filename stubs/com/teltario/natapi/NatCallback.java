// Stand-in for the NAT tunnel library's callback object (com.teltario.natapi, native, not on a
// registry): the fields the library fills before it calls on_natnl_tnl_event().
package com.teltario.natapi;

public class NatCallback {
    public String CalleeSDKVersion, CallerSDKVersion, event_text, status_text, session_id, user_id, device_id;
    public int call_id, event_code, status_code, ua_type, nat_type, tnl_type;

    public void on_natnl_tnl_event() {
    }
}
