/*
 * Holds the fields of one "@@"-separated application token string and is built only through parse,
 * since the constructor is private. parse splits the string and reads a fixed header, then three
 * variable-length lists whose sizes come from the header, then a password and an optional SSO
 * flag. isValid records whether the password position was reached. equals compares the raw token
 * strings, and toString prints only the SSO flag and the server lists.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.util.Log;

public class AppToken {
    private String  token;
    private boolean isValid;
    private String  cusId;
    private String  deviceId;
    private String  deviceTicket;
    private String  userTicket;
    private String  password;
    private int		sip_count;
    private int		stun_count;
    private int		turn_count;
    private String[] sip;
    private String[] stun;
    private String[] turn;
    private String ssoflag;
    private String serverAreaUrl;


    private AppToken() {

    }

    public boolean isValid() {
        return isValid;
    }

    public String getCusId() {
        return cusId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceTicket() {
        return deviceTicket;
    }

    public String getUserTicket() {
        return userTicket;
    }

    public String getPassWord() {
        return password;
    }

    public String getSsoflag() {
    	return ssoflag;
    }
    public int getSipCount() {
		return sip_count;
    	
    }
    public int getStunCount() {
		return stun_count;
    	
    }
    public int getTurnCount() {
		return turn_count;
    	
    }
    public String[] getSip() {    	
		return sip;
    	
    }
    public String[] getStun() {
		return stun;
    	
    }
    public String[] getTurn() {
		return turn;
    	
    }
    
    // Fields are separated by "@@": server URL, customer id, device id, device ticket,
    // user ticket, sip/stun/turn counts, the sip/stun/turn entries, password and SSO flag.
    public static AppToken parse(String appToken) {
        AppToken token = null;
        // Null or empty input returns null. Any exception during parsing, such as a non-numeric or
        // negative count, is logged and also gives null.
        if (appToken != null && appToken.length() > 0) {
            try {
                token = new AppToken();
                token.token = appToken;
                // String.split drops trailing empty fields, so an empty final field is treated as
                // absent.
                String[] strAry = appToken.split("@@");
            	Log.d("AppToken", "jdoe tokens.length:"+strAry.length);
                // Inputs with 5 to 8 fields, or fewer than 4, fall through both branches and
                // return a token with isValid false and no fields set.
                if(strAry.length >= 9) {
					token.serverAreaUrl = strAry[0];
					token.cusId = strAry[1];
					token.deviceId = strAry[2];
					token.deviceTicket = strAry[3];
					token.userTicket = strAry[4];
					token.sip_count = Integer.parseInt(strAry[5]);
					token.stun_count = Integer.parseInt(strAry[6]);
					token.turn_count = Integer.parseInt(strAry[7]);
	                int count = 8;
					token.sip = new String[token.sip_count];
					// Each loop stops at the end of the array, so a count larger than the
					// remaining fields leaves null entries, while the offset still advances by the
					// full count.
					for(int i = 0;i < token.sip_count && (count+i) < strAry.length;i ++) {
						token.sip[i] = strAry[8+i];
					}
					count += token.sip_count;
					token.stun = new String[token.stun_count];
					for(int i = 0;i < token.stun_count && (count+i) < strAry.length;i ++) {
						token.stun[i] = strAry[count+i];
					}
					count += token.stun_count;
					token.turn = new String[token.turn_count];
					for(int i = 0;i < token.turn_count && (count+i) < strAry.length;i ++) {
						token.turn[i] = strAry[count+i];
					}
					count += token.turn_count;
					
					// Example: "u@@c@@d@@dt@@ut@@1@@0@@0@@s1@@pw@@Y" splits into 11 fields. sip
					// gets s1 and count reaches 9, so the password is pw and the token is valid; Y
					// becomes the SSO flag at index 10. With too few fields the password stays
					// null and isValid stays false.
					if(count < strAry.length){
						token.password = strAry[count];
						token.isValid = true;
					}
					count++;
                	Log.d("AppToken", "jdoe j:"+count+", tokens.length:"+strAry.length);

					if(count < strAry.length){
						token.ssoflag = strAry[count];
	                	Log.d("AppToken", "jdoe appToken.ssoflag:"+token.ssoflag);

					}
                } else if (strAry.length == 4) {
                	// A four-field token is valid, with only the SSO flag taken from its last
                	// field; every other field stays null or 0.
                	token.isValid = true;
                	token.ssoflag = strAry[ strAry.length-1 ];
                	Log.d("AppToken", "jdoe tokens.length == 4 appToken.ssoflag:"+token.ssoflag);
                }
            } catch (Exception exception) {
                Log.e("AppToken", exception.toString());
                token = null;
            }
        }
        return token;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object != null && object instanceof AppToken) {
            AppToken token = (AppToken) object;
            return token.token.equals(this.token);
        }
        return false;
    }

    @Override
    public String toString() {
    	StringBuilder str = new StringBuilder();
    	str.append("    ssoflag = "+ssoflag+"\n");
    	str.append("    sip_count = "+sip_count+"\n");
    	if (sip_count > 0) {
	    	for (String sip : getSip()) {
	    		str.append("        sip = "+sip+"\n");
	    	}
    	}
    	str.append("    stun_count = "+stun_count+"\n");
    	if (stun_count > 0) {
    		for (String stun : getStun()) {
    			str.append("        stun = "+stun+"\n");
    		}
    	}
    	str.append("    turn_count = "+turn_count+"\n");
    	if (turn_count > 0) {
    		for (String turn : getTurn()) {
    			str.append("        turn = "+turn+"\n");
    		}
    	}
    	 return str.toString();
    }
}
