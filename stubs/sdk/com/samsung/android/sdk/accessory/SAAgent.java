/*
 * Stand-in for com.samsung.android.sdk.accessory.SAAgent of the Samsung Accessory SDK (a jar from Samsung
 * Developers, served by no registry): the service a watch connects to. Accepting a request makes the agent's
 * socket class (an inner class of the agent, so made with the agent as its outer instance) and hands it to
 * onServiceConnectionResponse; the stand-in watch (SAPeerAgent) then talks through it.
 */
package com.samsung.android.sdk.accessory;

import android.app.Service;

import java.lang.reflect.Constructor;

public abstract class SAAgent extends Service {
    public static final int CONNECTION_SUCCESS = 0;
    public static final int CONNECTION_ALREADY_EXIST = 1;
    public static final int CONNECTION_DUPLICATE_REQUEST = 2;
    public static final int CONNECTION_FAILURE_DEVICE_UNREACHABLE = 3;
    public static final int CONNECTION_FAILURE_INVALID_PEERAGENT = 4;
    public static final int CONNECTION_FAILURE_NETWORK = 5;
    public static final int CONNECTION_FAILURE_PEERAGENT_NO_RESPONSE = 6;
    public static final int CONNECTION_FAILURE_PEERAGENT_REJECTED = 7;
    public static final int CONNECTION_FAILURE_SERVICE_LIMIT_REACHED = 8;

    Class<? extends SASocket> socket_class;

    protected SAAgent(String name, Class<? extends SASocket> socket_class) {
        this.socket_class = socket_class;
    }

    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
    }

    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        acceptServiceConnectionRequest(peerAgent);
    }

    protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
        if (peerAgent.socket != null) {
            onServiceConnectionResponse(peerAgent, null, CONNECTION_ALREADY_EXIST);
            return;
        }
        SASocket socket = null;
        try {
            for (Constructor<?> c : socket_class.getDeclaredConstructors())
                if (c.getParameterTypes().length == 1 && c.getParameterTypes()[0].isInstance(this))
                    socket = (SASocket) c.newInstance(this);
            if (socket == null) socket = socket_class.newInstance();
        } catch (Exception e) {
            onError(peerAgent, e.toString(), CONNECTION_FAILURE_INVALID_PEERAGENT);
            return;
        }
        socket.peer = peerAgent;
        peerAgent.socket = socket;
        onServiceConnectionResponse(peerAgent, socket, CONNECTION_SUCCESS);
    }

    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
    }

    protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int error) {
    }

    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
    }

    // the stand-in service profile numbers its channels from 0
    protected int getServiceChannelId(int index) {
        return index;
    }
}
