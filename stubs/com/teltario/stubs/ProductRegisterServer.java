// Stand-in server for the product registration web service (placeholder host register.example,
// SOAP 1.1 ProductInfo.asmx WithCustomePurchaseDate). It keeps the registrations it is sent and
// answers {StatusCode, Message} from them: 1 registered, 10 already registered to this account,
// 6 registered to another account, 3 serial number not valid, 9 no account ticket. A ticket is
// accepted only when the checker given to the server knows it. Bound to 127.0.0.1 on a free port.
package com.teltario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProductRegisterServer {
    /** Tells whether a user ticket was handed out by the account service. */
    public interface TicketChecker {
        boolean isValid(String ticket);
    }

    private final HttpServer mServer;
    private final TicketChecker mTickets;
    /** Serial number to CUSID. */
    private final Map<String, String> mRegistrations = new ConcurrentHashMap<String, String>();

    public ProductRegisterServer(TicketChecker tickets) throws IOException {
        mTickets = tickets;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/WSC/VIPService/ProductInfo.asmx", this::handle);
        mServer.start();
    }

    public void setHostProperties() {
        System.setProperty("host.register.example", "http://127.0.0.1:" + mServer.getAddress().getPort());
    }

    /** CUSID a serial number is registered to, or null. */
    public String ownerOf(String sn) {
        return mRegistrations.get(sn);
    }

    public void register(String sn, String cusid) {
        mRegistrations.put(sn, cusid);
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = AccountServer.read(ex.getRequestBody());
        String action = ex.getRequestHeaders().getFirst("SOAPAction");
        if (!"http://tempuri.org/WithCustomePurchaseDate".equals(action)) {
            AccountServer.send(ex, 500, "text/plain", "unknown SOAPAction");
            return;
        }
        String cusid = AccountServer.tag(body, "CUSID");
        String sn = AccountServer.tag(body, "SN");
        String ticket = AccountServer.tag(body, "Ticket");
        int status;
        String message;
        if (cusid == null || cusid.isEmpty() || ticket == null || !mTickets.isValid(ticket)) {
            status = 9;
            message = "No valid account ticket";
        } else if (sn == null || !sn.matches("[A-Za-z0-9]{4,32}")) {
            status = 3;
            message = "Serial number not valid";
        } else {
            String owner = mRegistrations.get(sn);
            if (owner == null) {
                mRegistrations.put(sn, cusid);
                status = 1;
                message = "Registered";
            } else if (owner.equals(cusid)) {
                status = 10;
                message = "Already registered to this account";
            } else {
                status = 6;
                message = "Registered to another account";
            }
        }
        String json;
        try {
            json = new JSONObject().put("StatusCode", String.valueOf(status)).put("Message", message).toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
        String reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>\n"
                + "<WithCustomePurchaseDateResponse xmlns=\"http://tempuri.org/\"><WithCustomePurchaseDateResult>"
                + json.replace("&", "&amp;").replace("<", "&lt;")
                + "</WithCustomePurchaseDateResult></WithCustomePurchaseDateResponse>\n"
                + "</soap:Body></soap:Envelope>\n";
        AccountServer.send(ex, 200, "text/xml; charset=utf-8", reply);
    }
}
