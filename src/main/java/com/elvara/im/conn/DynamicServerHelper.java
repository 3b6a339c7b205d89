/*
 * Fetches the lists of TCP, HTTP and photo-download server addresses over UDP and installs them
 * into ServerAddress. resetServerAddresses builds a JSON request and chooses up to two domains
 * plus a fallback IP from the local-server config, the product state and
 * ImConfig.CURRENT_NETWORK_PROVIDER. It then calls getRemoteServers, which resolves the first
 * usable source (domain 1, then domain 2, then the IP) and calls send, recursing to the next
 * source when the exchange throws IOException. send does one datagram request and reply and only
 * returns arrays whose first entry has TCP and HTTP keys. The parsed lists replace ServerAddress's
 * static lists before resetAccessServers is called.
 */
package com.elvara.im.conn;

import android.text.TextUtils;

import com.elvara.common.CommonConfig;
import com.elvara.common.CommonConstants;
import com.elvara.common.log.Log;
import com.elvara.common.utils.TimeWatcher;
import com.elvara.im.ImConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class should the only class to handle the dynamic server addresses
 */
public class DynamicServerHelper {
    private static final String TAG = "DynamicServerHelper";

    /**
     * Receive timeout in milliseconds: a reply slower than 5 seconds makes receive throw, which
     * moves getRemoteServers on to the next source.
     */
    private static final int TIME_OUT = 5000;
    /**
     * A datagram longer than 1024 bytes is cut to fit this buffer, so its JSON would fail to parse
     * and the attempt counts as failed.
     */
    private static final int RECEIVE_BUFFER_SIZE = 1024;

    /**
     * Entry point to reset servers address
     */
    public static void resetServerAddresses(long clientVersion, String provider, String network) {
        Log.v(TAG, "action:resetServerAddresses");
        TimeWatcher tw = new TimeWatcher(TAG, "Reset addresses totally");
        JSONObject params = new JSONObject();

        // Stays 0 when provider is null or not numeric, because the parse exception is swallowed.
        int pid = 0;
        try {
            pid = Integer.parseInt(provider);
        } catch (Exception e) {
            // ignore
        }
        // A JSONException from put is ignored, so a failed put only leaves that key out of the
        // request.
        try {
            params.put("ver", clientVersion);
            params.put("os", "a");
            params.put("pid", pid);
            params.put("net", network);
        } catch (JSONException e) {
        }

        // We get all servers from remote
        JSONArray servers = null;
        try {
            // A configured local server list takes priority: entry 0 is split as host:port, e.g.
            // "host:9000" gives port 9000, and is used as the IP source with no domains.
            String[] localServers = CommonConfig.getLocalServers();
            if (localServers != null) {
                String[] tcp = localServers[0].split(":");
                servers = getRemoteServers(params.toString(), null, null, tcp[0], Integer.parseInt(tcp[1]));
            } else if (CommonConfig.IS_PRODUCT_STATE) {
                String[] host = null;
                // In product state the domain pair depends on the current operator; wifiOrUnknown
                // uses the same list as telecom.
                if (CommonConstants.KK_OPERATOR.wifiOrUnknown == ImConfig.CURRENT_NETWORK_PROVIDER) {
                    host = ImConfig.telecomAddressList;
                } else if (CommonConstants.KK_OPERATOR.cnmobile == ImConfig.CURRENT_NETWORK_PROVIDER) {
                    host = ImConfig.cnMobileAddressList;
                } else if (CommonConstants.KK_OPERATOR.unicom == ImConfig.CURRENT_NETWORK_PROVIDER) {
                    host = ImConfig.unicomAddressList;
                } else if (CommonConstants.KK_OPERATOR.telecom == ImConfig.CURRENT_NETWORK_PROVIDER) {
                    host = ImConfig.telecomAddressList;
                }
                // The first two entries of the chosen list become domain 1 and domain 2, and a
                // fixed IP on port 80 is the last source.
                servers = getRemoteServers(params.toString(), host[0], host[1],
                        "203.0.113.10", 80);
            } else {
                // Outside product state, one development domain is tried before a fixed IP, both
                // on port 80.
                servers = getRemoteServers(params.toString(),
                        "dev.im-gateway.example", null, "203.0.113.20", 80);
            }
        } catch (UnsupportedEncodingException e) {
        }

        // If every source failed, servers is null and the current ServerAddress lists are left as
        // they were.
        if (servers != null) {
            int size = servers.length();

            ArrayList<String> tcpServer = new ArrayList<String>();
            ArrayList<String> httpServer = new ArrayList<String>();
            ArrayList<String> photoServer = new ArrayList<String>();

            String tServer, hServer, pServer=null;
            JSONObject o;
            for (int i = 0; i < size; ++i) {
                try {
                    o = servers.getJSONObject(i);
                    // TCP and HTTP are required in each entry; getString throws when either is
                    // missing, which ends the loop while keeping the entries already added.
                    tServer = o.getString("TCP");
                    hServer = o.getString("HTTP");
                    hServer = "http://" + hServer;
                    
                    // PHOTO_DOWN is optional, so photoServer can be shorter than the other lists
                    // and its indexes need not match theirs.
                    if (o.has("PHOTO_DOWN")) {
                        pServer = o.getString("PHOTO_DOWN");
                        pServer = "http://" + pServer;
                        photoServer.add(pServer);
                    }
                    
                    // TCP and HTTP are added only after both reads succeed, so those two lists
                    // stay the same length and index-aligned.
                    tcpServer.add(tServer);
                    httpServer.add(hServer);

                    if (Log.isVerboseEnabled()) {
                        Log.v(TAG, "TCP: " + tServer);
                        Log.v(TAG, "HTTP: " + hServer);
                        Log.v(TAG, "PHOTO: " + pServer);
                    }

                } catch (JSONException e) {
                    // This exception shouldn't happen
                    Log.e(TAG, "Unexptected: invalid UDP hosts JSON - " + servers, e);
                    // One malformed entry stops the loop; entries after it are not read, but the
                    // earlier ones are still installed.
                    break;
                }
            }

            // assign
            ServerAddress.REMOTE_TCP_SERVER = tcpServer;
            // The lists are replaced as whole objects rather than edited in place.
            ServerAddress.REMOTE_HTTP_SERVER = httpServer;
            ServerAddress.REMOTE_PHOTO_SERVER = photoServer;

            // reset
            ServerAddress.resetAccessServers();
        } else {
            Log.e(TAG, "Unexpected: all failed.");
        }
        tw.show();
    }

    /**
     * get servers from UDP
     */
    private static JSONArray getRemoteServers(String params, String address1, String address2,
            String address3, int port) throws UnsupportedEncodingException {
        Log.v(TAG, "action:getRemoteServers - params:" + params + ", domain1:" + address1
                + ", domain2:" + address2 + ", ip:" + address3 + ", port:" + port);
        InetAddress ipAddress = null;
        // Marks the source in use: 1 is the first domain, 2 the second, 3 the IP; the catch near
        // the end uses it to choose the next fallback.
        int currentConnnectAddress = 1;
        // If address does not exist, move to next one
        boolean bothDomainEmpty = false;
        // An empty domain 1 is replaced by domain 2, e.g. (null, "b", ip) becomes ("b", null, ip)
        // with source 2, so a send failure then goes straight to the IP.
        if (TextUtils.isEmpty(address1)) {
            if (!TextUtils.isEmpty(address2)) {
                address1 = address2;
                address2 = null;
                currentConnnectAddress = 2;
            } else {
                bothDomainEmpty = true;
            }
        }

        // Have domain to use
        if (!bothDomainEmpty) {
            try {
                TimeWatcher tw = new TimeWatcher(TAG, "Get domain1");
                // A blocking DNS lookup; failure falls through to domain 2, if present.
                ipAddress = InetAddress.getByName(address1);
                tw.show();
            } catch (UnknownHostException e) {
                // The first failed, try the second
                if (!TextUtils.isEmpty(address2)) {
                    Log.e(TAG, "First domain failed to get dns");
                    currentConnnectAddress = 2;
                    try {
                        ipAddress = InetAddress.getByName(address2);
                    } catch (UnknownHostException e1) {
                        Log.e(TAG, "Second domain failed to get dns");
                    }
                }
            }
        }

        // ipAddress is still null when both domains were empty or neither resolved; only the IP is
        // left then.
        if (ipAddress == null) {
            // If no domain to use or not resolved and ip does not exist, there
            // is no way to connect
            if (TextUtils.isEmpty(address3)) {
                Log.d(TAG, "NOTE: all 3 cannot be used to connect");
                return null;
            } else {
                // No domain or not resolved, resolve ip to local inet address
                currentConnnectAddress = 3;
                InetAddress[] tmp = null;
                try {
                    // For a literal IP string this parses the address rather than querying DNS, so
                    // it fails mainly when the string is malformed.
                    tmp = InetAddress.getAllByName(address3);
                } catch (UnknownHostException e) {
                    Log.e(TAG, "Failed to get address from IP", e);
                    return null;
                }
                if (tmp != null && tmp.length > 0) {
                    // Use the first one
                    ipAddress = tmp[0];
                } else {
                    Log.d(TAG, "Failed to get IP");
                    return null;
                }
            }
        }

        // Really connect to retrieve servers
        JSONArray servers = null;
        try {
            TimeWatcher tw = new TimeWatcher(TAG, "Get address from " + currentConnnectAddress);
            // send throws IOException on a socket error, a timeout, or a reply that is not a
            // non-empty array starting with a TCP/HTTP entry.
            servers = send(params, ipAddress, port);
            tw.show();
        } catch (IOException e) {
            Log.d(TAG, "", e);
            // If an exception is thrown, try to get using the second
            // domain if exists or just try the third
            if (currentConnnectAddress == 1) {
                // Passing null as address1 makes the shift logic above use address2, or the IP if
                // that is empty, so each retry drops one source and there are at most three calls
                // in all.
                servers = getRemoteServers(params, null, address2, address3, port);
            } else if (currentConnnectAddress == 2) {
                // From source 3 there is no further fallback, so servers stays null and is
                // returned as is.
                servers = getRemoteServers(params, null, null, address3, port);
            }
        }
        return servers;
    }

    /**
     * Do send and receive; actually only the send will throw the exception
     * unknown host and the receive will throw the exception time out, so let it
     * throw outside and try other ways
     */
    private static JSONArray send(String params, InetAddress ipAddress, int dstPort)
            throws IOException {
        // A new socket on an ephemeral port per call; the finally block below closes it on every
        // exit path.
        DatagramSocket clientSocket = new DatagramSocket();
        try {
            clientSocket.setSoTimeout(TIME_OUT);
            byte[] sendData = params.getBytes("UTF-8");
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, ipAddress,
                    dstPort);
            clientSocket.send(sendPacket);

            byte[] receiveData = new byte[RECEIVE_BUFFER_SIZE];
            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

            // Exception may happen
            clientSocket.receive(receivePacket);
            // getLength is the size of the datagram actually received, not the 1024-byte buffer,
            // so only those bytes are decoded.
            int receivedDataLength = receivePacket.getLength();

            byte[] receivedDataFinal = new byte[receivePacket.getLength()];
            System.arraycopy(receiveData, 0, receivedDataFinal, 0, receivedDataLength);
            String servers = new String(receivedDataFinal, "UTF-8");

            Log.v(TAG, "Received KK DNS - len:" + receivePacket.getLength() + ", string:" + servers);

            try {
                JSONArray array = new JSONArray(servers);
                // An empty array, or one whose first entry lacks TCP or HTTP, becomes an
                // IOException so the caller treats it like a network failure and tries the next
                // source.
                if (array.length() == 0) {
                    throw new IOException("Unexpected: servers is empty");
                } else {
                    JSONObject first = array.getJSONObject(0);
                    // Only the first entry is checked here; later entries are checked one by one
                    // in resetServerAddresses.
                    if (first.has("TCP") && first.has("HTTP")) {
                        return array;
                    } else {
                        throw new IOException("Unexpected: not tcp&http in first server");
                    }
                }
            } catch (JSONException e) {
                // JSON errors are rethrown as IOException so that every failure reaches the same
                // fallback catch in getRemoteServers.
                throw new IOException("Unexpected: Invalid JSON servers");
            }
        } finally {
            clientSocket.close();
        }
    }
}
