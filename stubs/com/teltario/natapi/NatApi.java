// Stand-in for the NAT tunnel library's call (com.teltario.natapi, native): instead of a
// SIP/STUN/TURN tunnel it opens each SrvPort's local port on 127.0.0.1 and relays its bytes to the
// device address set in the system property "natapi.device.<device id>.<remote port>"
// ("host:port"). The status code and call id go to the callback as the library would report them.
package com.teltario.natapi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

public class NatApi {
    private static final AtomicInteger sCallId = new AtomicInteger();

    /** Opens the tunnel; fills each lport and returns the call id, or -1 if a port has no device. */
    public static int makeCall(NatConfig config, String toDeviceId, SrvPort[] ports, NatCallback callback) {
        try {
            for (SrvPort port : ports) {
                String target = System.getProperty("natapi.device." + toDeviceId + "." + port.rport);
                if (target == null) {
                    throw new IOException("device " + toDeviceId + " offline");
                }
                port.lport = String.valueOf(relay(target));
            }
            callback.call_id = sCallId.incrementAndGet();
            callback.status_code = 200;
            callback.event_code = 60104; // call made
        } catch (IOException e) {
            callback.call_id = -1;
            callback.status_code = 408;
            callback.event_code = 60105; // call failed
            callback.status_text = e.getMessage();
        }
        callback.device_id = toDeviceId;
        callback.on_natnl_tnl_event();
        return callback.call_id;
    }

    private static int relay(String target) throws IOException {
        final String host = target.substring(0, target.lastIndexOf(':'));
        final int port = Integer.parseInt(target.substring(target.lastIndexOf(':') + 1));
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        Socket in = server.accept();
                        Socket out = new Socket(host, port);
                        pipe(in.getInputStream(), out.getOutputStream(), out);
                        pipe(out.getInputStream(), in.getOutputStream(), in);
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    private static void pipe(final InputStream from, final OutputStream to, final Socket toSocket) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                byte[] buf = new byte[65536];
                try {
                    for (int n; (n = from.read(buf)) > 0;) {
                        to.write(buf, 0, n);
                        to.flush();
                    }
                } catch (IOException e) {
                    // the other side closed
                }
                try {
                    toSocket.shutdownOutput();
                } catch (IOException e) {
                    // already closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
