/*
 * Timer task that drives a KCP client: each run passes the current wall-clock time in milliseconds
 * to the client's Update, so the scheduling period sets how often the client is updated.
 */
package com.netease.pharos.protocolCheck;

import com.netease.pharos.protocolCheck.kcp.KcpJavaClient;

import java.util.TimerTask;

class KcpUpdateTask extends TimerTask{
    final ProtocolCheck protocolCheck;
    final KcpJavaClient client;
    KcpUpdateTask(final ProtocolCheck protocolCheck
            ,final KcpJavaClient kcpJavaClient){
        this.protocolCheck = protocolCheck;
        this.client = kcpJavaClient;
    }
    @Override
    public void run() {
        client.Update(System.currentTimeMillis());
    }
}
