package com.brarator.android

import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest

// DNS-SD service request for the Wi-Fi Direct ad's service type.
internal object WifiDirectDnsSd {
    fun request(): WifiP2pDnsSdServiceRequest =
        WifiP2pDnsSdServiceRequest.newInstance(WifiDirectCodes.ServiceType)
}
