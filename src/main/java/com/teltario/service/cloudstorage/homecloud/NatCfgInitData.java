/*
 * Builds the NAT library configuration from an app token. Device credentials and the SIP, STUN and
 * TURN server lists come from the token, the other settings are fixed, and two UPnP port mappings
 * are filled from the static tables.
 */
package com.teltario.service.cloudstorage.homecloud;

import com.teltario.natapi.NatConfig;

public class NatCfgInitData {
	/**
	 * Parallel tables indexed by UPnP port slot; all four must keep the same length.
	 */
	private static final String[] NAT_LOCAL_DATA = {"4000", "81"};
	private static final String[] NAT_EXTERNAL_DATA = {"4000", "81"};
	private static final String[] NAT_LOCAL_CTL = {"4001", "82"};
	private static final String[] NAT_EXTERNAL_CTL = {"4001", "82"};
	
	public static NatConfig createNatConfig(AppToken appToken){
		// Returns null for an invalid token, so callers must check the result.
		if (!appToken.isValid()) return null;
				
		NatConfig nat_config = new NatConfig();
		String ip_post_fix = "nat-server.example";
		// Appends "@" and the suffix to the device id only when the suffix is non-empty.
		nat_config.device_id =  appToken.getDeviceId() + (ip_post_fix.length() > 0? ("@" + ip_post_fix) : "");
		nat_config.device_pwd = appToken.getDeviceTicket();
		nat_config.sip_srv_cnt = appToken.getSipCount();
		nat_config.stun_srv_cnt = appToken.getStunCount();
		nat_config.turn_srv_cnt = appToken.getTurnCount();
		nat_config.sip_srv = appToken.getSip();
		nat_config.stun_srv = appToken.getStun();
		nat_config.turn_srv = appToken.getTurn();
		
		nat_config.mUpnpCfg.flag = 1;//enable
		nat_config.force_to_use_ice = 1;
		nat_config.mLogCfg.log_file_flags = 0;
		nat_config.mLogCfg.log_filename = "/sdcard/pjlog.txt";
		nat_config.mLogCfg.log_level = 1;
		
		nat_config.max_calls = 4;
		nat_config.use_stun = 1;
		nat_config.use_tls = 0;
		nat_config.verify_server = 0;
		nat_config.use_turn = 2;
		nat_config.tnl_timeout_sec = 30;
		nat_config.disable_sdp_compress = 0;
		nat_config.bandwidth_KBs_limit = 0;
		nat_config.idle_timeout_sec = 150;
		nat_config.fast_init = 1;
				
		// Must not exceed the two entries in each port table; index i takes the same slot from all
		// four tables.
		nat_config.mUpnpCfg.user_port_count = 2;
		for(int i=0;i < nat_config.mUpnpCfg.user_port_count;i++){
			nat_config.mUpnpCfg.usr_port[i].local_data = NAT_LOCAL_DATA[i];
			nat_config.mUpnpCfg.usr_port[i].external_data = NAT_EXTERNAL_DATA[i];
			nat_config.mUpnpCfg.usr_port[i].local_ctl = NAT_LOCAL_CTL[i];
			nat_config.mUpnpCfg.usr_port[i].external_ctl = NAT_EXTERNAL_CTL[i];
		}
		
		return nat_config;
	}
	

}
