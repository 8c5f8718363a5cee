package app.bridge;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class LocalAddressHandler implements R.k_2 {

  @Override
  public void h(final R.j_2 call, final Q.l_2 result) {
    if (!Objects.equals(call.a, "localAddressForPeer")) {
      result.b();
      return;
    }

    final String peer = (String) call.a("peer");
    // Parse peer as a dotted IPv4 literal. Rejects with invalid_peer on a missing peer or any octet that is not a number in 0..255.
    final List<String> parts = peer != null
        ? kotlin.text.StringsKt.split(peer, new char[] {'.'}, false, 0)
        : null;
    List<Integer> octets = null;
    if (parts != null) {
      octets = new ArrayList<>();
      for (String part : parts) {
        octets.add(parseIntOrNull(part));
      }
    }
    if (octets == null || octets.size() != 4) {
      result.a("invalid_peer", "A numeric IPv4 peer is required", null);
      return;
    }
    for (Integer octet : octets) {
      // parseIntOrNull accepts a sign, so "+1" passes as 1 and "-1" fails the range check. "1.2.3"
      // fails the size check.
      if (octet == null || octet < 0 || octet >= 256) {
        result.a("invalid_peer", "A numeric IPv4 peer is required", null);
        return;
      }
    }

    final InetAddress peerAddress;
    final DatagramSocket socket;
    try {
      final byte[] address = new byte[octets.size()];
      for (int i = 0; i < address.length; i++) {
        // Values 128..255 become negative bytes; for example, 200 becomes -56. getByAddress reads
        // them as the same unsigned octet.
        address[i] = (byte) octets.get(i).intValue();
      }
      peerAddress = InetAddress.getByAddress(address);
      socket = new DatagramSocket();
    } catch (final Exception error) {
      result.a("route_unavailable", error.getLocalizedMessage(), null);
      return;
    }

    // Connecting a UDP socket selects the route without sending data, which
    // identifies the local interface address that the OS would use to reach this host.
    final String localAddress;
    try {
      socket.connect(peerAddress, 22222);
      localAddress = socket.getLocalAddress().getHostAddress();
    } catch (final Throwable failure) {
      try {
        // After closeFinally(socket, failure), the failure is rethrown. If it is an Exception it is
        // answered as route_unavailable; an Error propagates.
        kotlin.io.CloseableKt.closeFinally(socket, failure);
        throw failure;
      } catch (final Exception error) {
        result.a("route_unavailable", error.getLocalizedMessage(), null);
        return;
      }
    }

    try {
      // The socket is closed before answering. A close failure replaces the address with
      // route_unavailable.
      socket.close();
      result.d(localAddress);
    } catch (final Exception error) {
      result.a("route_unavailable", error.getLocalizedMessage(), null);
    }
  }

  /** Parses a decimal int with an optional sign, or returns null if it is not one. */
  private static Integer parseIntOrNull(final String text) {
    try {
      return Integer.parseInt(text);
    } catch (final NumberFormatException error) {
      return null;
    }
  }
}
