/*
 * Renders one RegisterRequestInfo as the SOAP envelope text for the registration web service.
 */
package com.teltario.service.asuscloud.registerhelper;

/** SOAP 1.1 request of ProductInfo.asmx WithCustomePurchaseDate. */
public class RegisterXmlInfoStore {
	private final RegisterRequestInfo mInfo;

	public RegisterXmlInfoStore(RegisterRequestInfo info) {
		mInfo = info;
	}

	/**
	 * Values go in as element text, where escaping &, < and > is enough; a null value gives an
	 * empty element such as <SN></SN>.
	 */
	public String ToString() {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
				+ " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
				+ "  <soap:Body>\n"
				+ "    <WithCustomePurchaseDate xmlns=\"http://tempuri.org/\">\n"
				+ "      <CallerID>" + escape(mInfo.getCallerID()) + "</CallerID>\n"
				+ "      <CallerPW>" + escape(mInfo.getCallerPW()) + "</CallerPW>\n"
				+ "      <CUSID>" + escape(mInfo.getCUSID()) + "</CUSID>\n"
				+ "      <SN>" + escape(mInfo.getSN()) + "</SN>\n"
				+ "      <Ticket>" + escape(mInfo.getTicket()) + "</Ticket>\n"
				+ "      <PurchaseDate>" + escape(mInfo.getPurchaseDate()) + "</PurchaseDate>\n"
				+ "    </WithCustomePurchaseDate>\n"
				+ "  </soap:Body>\n"
				+ "</soap:Envelope>\n";
	}

	private static String escape(String value) {
		if (value == null)
			return "";
		// The & is replaced first so later entities stay intact: A&B<C becomes A&amp;B&lt;C.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
