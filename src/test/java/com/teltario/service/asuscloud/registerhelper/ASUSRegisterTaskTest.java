/*
 * Sends product registration requests through ASUSRegisterTask to a stub server that accepts only
 * tickets T1 and T2. The test subscribes itself on the inner bus and records each status code the
 * task posts. Each call waits for the task, idles the main looper so the callback is delivered,
 * and takes the newest code. The tests check the codes for a new registration, a repeat by the
 * same owner, a serial owned by someone else, an unknown ticket and an unreachable server.
 */
package com.teltario.service.asuscloud.registerhelper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.otto.Subscribe;
import com.teltario.stubs.ProductRegisterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The SOAP registration request and the status it hands on over the bus. */
@RunWith(RobolectricTestRunner.class)
public class ASUSRegisterTaskTest {
    private ProductRegisterServer server;
    /**
     * Filled by the bus subscriber in the order callbacks arrive; each register call removes the
     * code it caused.
     */
    private final List<String> codes = new ArrayList<String>();

    @Subscribe
    public void onRegisterCallBack(RegisterCallBack callBack) {
        codes.add(callBack.getStatusCode());
    }

    @Before
    public void setUp() throws Exception {
        // Tickets other than T1 and T2 are refused by the server's check.
        server = new ProductRegisterServer(ticket -> ticket.equals("T1") || ticket.equals("T2"));
        server.setHostProperties();
        // Registering makes the bus deliver RegisterCallBack events to the subscriber method;
        // tearDown unregisters so later tests get no stray calls.
        InnerCNN.getInnerBus().register(this);
    }

    @After
    public void tearDown() {
        InnerCNN.getInnerBus().unregister(this);
        server.stop();
    }

    private String register(String cusid, String ticket, String sn) throws Exception {
        RegisterRequestInfo info = new RegisterRequestInfo();
        info.setCUSID(cusid);
        info.setTicket(ticket);
        info.setSN(sn);
        // Blocks for up to 20 seconds until the background work ends; the idle that follows runs
        // anything the task posted to the main looper.
        new ASUSRegisterTask(info).execute().get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return codes.remove(codes.size() - 1);
    }

    @Test
    public void registrationIsKeptAndAnsweredFromTheServer() throws Exception {
        // A new serial gives "1" and is stored under the CUSID.
        assertEquals("1", register("100", "T1", "SN12345"));
        assertEquals("100", server.ownerOf("SN12345"));
        // The same owner registering again gives "10", another owner gives "6", and an unknown
        // ticket gives "9".
        assertEquals("10", register("100", "T1", "SN12345"));
        assertEquals("6", register("200", "T2", "SN12345"));
        assertEquals("9", register("300", "forged", "SN99999"));
        // With every code removed, the list being empty shows that no request posted more than one
        // callback.
        assertEquals(0, codes.size());
    }

    @Test
    public void noServerGivesTheNetworkCode() throws Exception {
        // With the server stopped, the request cannot connect and the task posts "21".
        server.stop();
        assertEquals("21", register("100", "T1", "SN12345"));
    }
}
