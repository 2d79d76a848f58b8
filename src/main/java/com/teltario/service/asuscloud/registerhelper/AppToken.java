/*
 * Splits an "@@"-delimited token into a server URL, a customer id, device and user tickets, and
 * three counted lists of server entries (sip, stun, turn), followed by an optional password and
 * ssoflag. Instances come only from parse, because the constructor is private. Equality uses only
 * the raw token string. A second, four-field form carries nothing but the ssoflag.
 */
package com.teltario.service.asuscloud.registerhelper;

import android.util.Log;

public class AppToken {

	private String token;

	private String serverAreaUrl;
	private String cusId;
	private String deviceId;
	private String deviceTicket;
	private String userTicket;

	private int sip_count;
	private int stun_count;
	private int turn_count;
	private String[] sip;
	private String[] stun;
	private String[] turn;

	private String password;

	private String ssoflag;

	/**
	 * Set when the password slot is present in the long form, or for any four-field token;
	 * otherwise false.
	 */
	private boolean isValid;

	private AppToken() {

	}

	public String getCusId() {
		return cusId;
	}

	public String getUserTicket() {
		return userTicket;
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

	/**
	 * Returns null for null or empty input, for a non-numeric count and for a negative count,
	 * because the exception is caught. Any other part count besides 4 or at least 9 returns an
	 * instance with every field unset.
	 */
	public static AppToken parse(String token) {
		AppToken appToken = null;
		try {

			if (token != null) {
				if (token.length() > 0) {
					appToken = new AppToken();

					appToken.token = token;

					String[] tokens = token.split("@@");
					Log.d("AppToken", "jdoe tokens.length:" + tokens.length);

					// Layout: parts 0 to 4 are fixed fields, 5 to 7 the counts, then the entries
					// themselves in order. Example: "u@@c@@d@@dt@@ut@@1@@1@@0@@s1@@t1@@pw" splits
					// into 11 parts. sip=[s1] comes from index 8, j becomes 9 and gives stun=[t1],
					// j becomes 10 and turn stays empty, so the password is "pw" and the token is
					// valid. There is no ssoflag because j reaches 11.
					if (tokens.length >= 9) {
						appToken.serverAreaUrl = tokens[0];
						appToken.cusId = tokens[1];
						appToken.deviceId = tokens[2];
						appToken.deviceTicket = tokens[3];
						appToken.userTicket = tokens[4];

						appToken.sip_count = Integer.parseInt(tokens[5]);
						appToken.stun_count = Integer.parseInt(tokens[6]);
						appToken.turn_count = Integer.parseInt(tokens[7]);

						int j = 8;
						int i;
						appToken.sip = new String[appToken.sip_count];
						for (i = 0; i < appToken.sip_count; i++) {
							// When fewer entries than the count are present, the loop stops and
							// the remaining slots stay null. j still advances by the full count,
							// so the password is then usually absent.
							if (j + i < tokens.length) {
								appToken.sip[i] = tokens[j + i];
							} else {
								break;
							}
						}

						j += appToken.sip_count;
						appToken.stun = new String[appToken.stun_count];
						for (i = 0; i < appToken.stun_count; i++) {
							if (j + i < tokens.length) {
								appToken.stun[i] = tokens[j + i];
							} else {
								break;
							}
						}

						j += appToken.stun_count;
						appToken.turn = new String[appToken.turn_count];
						for (i = 0; i < appToken.turn_count; i++) {
							if (j + i < tokens.length) {
								appToken.turn[i] = tokens[j + i];
							} else {
								break;
							}
						}

						j += appToken.turn_count;
						if (j < tokens.length) {
							appToken.password = tokens[j];
							appToken.isValid = true;
						}
						j++;
						Log.d("AppToken", "jdoe j:" + j + ", tokens.length:" + tokens.length);

						if (j < tokens.length) {
							appToken.ssoflag = tokens[j];
							Log.d("AppToken", "jdoe appToken.ssoflag:" + appToken.ssoflag);
						}
                    } else if (tokens.length == 4) {
                    	// In this form the arrays stay null and the counts stay 0; toString relies
                    	// on the count guards to avoid iterating them.
                    	appToken.isValid = true;
                        appToken.ssoflag = tokens[tokens.length -1];
                        Log.d("AppToken", "jdoe tokens.length == 4 appToken.ssoflag:" + appToken.ssoflag);
                    }
				}
			}

		} catch (Exception e) {
			Log.e("AppToken", e.toString());
			appToken = null;
		}

		return appToken;
	}

	@Override
	public boolean equals(Object o) {
		boolean isEqual = false;

		if (this == o) {
			isEqual = true;
		}

		if (o != null && o instanceof AppToken) {
			AppToken token2 = (AppToken) o;
			// Compares the original token strings, so two instances parsed from the same text are
			// equal.
			isEqual = token2.token.equals(token);
		}

		return isEqual;
	}

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append("    ssoflag = " + ssoflag + "\n");

		stringBuilder.append("    sip_count = " + sip_count + "\n");
		if (sip_count > 0) {
			for (String item : getSip()) {
				stringBuilder.append("        sip = " + item + "\n");
			}
		}

		stringBuilder.append("    stun_count = " + stun_count + "\n");
		if (stun_count > 0) {
			for (String item : getStun()) {
				stringBuilder.append("        stun = " + item + "\n");
			}
		}

		stringBuilder.append("    turn_count = " + turn_count + "\n");
		if (turn_count > 0) {
			for (String item : getTurn()) {
				stringBuilder.append("        turn = " + item + "\n");
			}
		}

		return stringBuilder.toString();

	}

}
