// Stand-in for the NAT tunnel library's port pair (com.teltario.natapi): a local port that the
// tunnel opens on this machine and the remote port on the device that it reaches.
package com.teltario.natapi;

public class SrvPort {
    public String lport;
    public String rport;
}
