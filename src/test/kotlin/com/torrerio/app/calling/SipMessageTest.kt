/*
 * Checks the SIP helpers on fixed inputs, with no Android or network state. One test parses a
 * response written with compact header names and then a request. The other parses a Digest
 * challenge and rebuilds a qop=auth response hash from the challenge's realm and nonce.
 */
package com.torrerio.app.calling

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The protocol rules registration and calls rest on: RFC 3261 message parsing and RFC 2617 digest. */
class SipMessageTest {
    @Test fun responseWithCompactHeadersIsReadAsAResponse() {
        // The headers use the compact forms v, t, i and l for Via, To, Call-ID and Content-Length.
        // callId and toTag are read correctly only if parse maps each short name to its full one.
        val m = SipMessage.parse("SIP/2.0 180 Ringing\r\nv: SIP/2.0/WSS a.invalid;branch=z9hG4bK1\r\nt: <sip:b@d>;tag=x1\r\ni: c1\r\nCSeq: 2 INVITE\r\nl: 0\r\n\r\n")!!
        assertTrue(m.isResponse)
        assertEquals(180, m.status)
        assertEquals("Ringing", m.reason)
        assertEquals("c1", m.callId)
        assertEquals("x1", m.toTag)
        assertFalse(SipMessage.parse("INVITE sip:b@d SIP/2.0\r\nCSeq: 1 INVITE\r\n\r\n")!!.isResponse)
        assertTrue(SipMessage.newBranch().startsWith("z9hG4bK"))
    }

    @Test fun digestOfTheRfc2617Example() {
        val p = SipMessage.params("Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", algorithm=MD5")
        assertEquals("testrealm@host.com", p["realm"])
        assertEquals("MD5", p["algorithm"])
        val ha1 = SipMessage.md5("Mufasa:${p["realm"]}:Circle Of Life")
        val ha2 = SipMessage.md5("GET:/dir/index.html")
        // The response is MD5 over HA1, nonce, nonce count, client nonce, qop and HA2 joined by
        // colons. A mismatch here points at params or md5.
        assertEquals("6629fae49393a05397450978507c4ef1", SipMessage.md5("$ha1:${p["nonce"]}:00000001:0a4f113b:auth:$ha2"))
    }
}
