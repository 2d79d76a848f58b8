// Stand-in for the NAT tunnel library's configuration (com.teltario.natapi): plain public fields,
// the UPnP port array pre-filled.
package com.teltario.natapi;

public class NatConfig {
    public String device_id, device_pwd;
    public int sip_srv_cnt, stun_srv_cnt, turn_srv_cnt;
    public String[] sip_srv, stun_srv, turn_srv;
    public UpnpCfg mUpnpCfg = new UpnpCfg();
    public LogCfg mLogCfg = new LogCfg();
    public int force_to_use_ice, max_calls, use_stun, use_tls, verify_server, use_turn, tnl_timeout_sec,
            disable_sdp_compress, bandwidth_KBs_limit, idle_timeout_sec, fast_init;

    public static class UpnpCfg {
        public int flag, user_port_count;
        public UsrPort[] usr_port = {new UsrPort(), new UsrPort(), new UsrPort(), new UsrPort()};
    }

    public static class UsrPort {
        public String local_data, external_data, local_ctl, external_ctl;
    }

    public static class LogCfg {
        public int log_file_flags, log_level;
        public String log_filename;
    }
}
