package app.bridge;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.view.KeyCharacterMap;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Loads package signing information, and combines dead keys with the
 * following character.
 *
 * <p>{@link #value} holds the SDK level when reading signing information, or
 * the pending combining accent when combining keys.</p>
 */
public final class SignatureInfoLoader {

  public int value;

  public SignatureInfoLoader() {
    value = 0;
  }

  public SignatureInfoLoader(final int value) {
    this.value = value;
  }

  /** Leaves {@link #value} at zero. */
  public SignatureInfoLoader(final int first, final int second) {}

  /**
   * Applies a pending dead key to a typed character. A character with the
   * combining-accent bit set is stored, or combined with the stored accent,
   * instead.
   *
   * @param codePoint the typed character, possibly with the combining-accent bit
   * @return the character to emit
   */
  public Character applyDeadKey(final int codePoint) {
    char character = (char) codePoint;
    // The high bit marks a combining accent. Two accents in a row are merged with getDeadChar; a
    // pair that does not combine gives 0, which drops the pending accent.
    if ((KeyCharacterMap.COMBINING_ACCENT & codePoint) != 0) {
      final int accent = codePoint & KeyCharacterMap.COMBINING_ACCENT_MASK;
      if (value != 0) {
        value = KeyCharacterMap.getDeadChar(value, accent);
      } else {
        value = accent;
      }
    } else if (value != 0) {
      // For example, a pending acute accent and 'e' give 'é'. When the pair does not combine, the
      // typed character is emitted unchanged and the accent is still cleared.
      final int deadChar = KeyCharacterMap.getDeadChar(value, codePoint);
      if (deadChar > 0) {
        character = (char) deadChar;
      }
      value = 0;
    }
    return character;
  }

  /**
   * Reads package signers and signer lineage as lowercase SHA-256 hex
   * fingerprints for one package.
   *
   * @param packageInfo installed package metadata
   * @return signer fingerprints and package version code
   * @throws IOException if a certificate cannot be serialized for hashing
   * @throws NoSuchAlgorithmException if SHA-256 is unavailable
   */
  public ApkSignatureInfo getSignatureInfo(final PackageInfo packageInfo)
      throws IOException, NoSuchAlgorithmException {
    // value must hold the SDK level here. Below 28 only the legacy signatures field is read.
    final int sdkVersion = value;
    // A missing name becomes "", so hashCode on the result never sees null.
    String packageName = packageInfo.packageName != null ? packageInfo.packageName : "";
    // From 28 the long version code is used, which includes the major version in its high 32 bits.
    long versionCode =
        sdkVersion >= Build.VERSION_CODES.P
            ? packageInfo.getLongVersionCode()
            : packageInfo.versionCode;
    // Collect SHA-256 hex strings of the certificates.
    List<Signature> signers = CollectionsKt.emptyList();
    // signingInfo or its signers may be null, for example when signing data was not requested; the
    // default is then kept.
    if (sdkVersion >= Build.VERSION_CODES.P) {
      final SigningInfo signingInfo = packageInfo.signingInfo;
      final Signature[] currentSigners =
          signingInfo != null ? signingInfo.getApkContentsSigners() : null;
      if (currentSigners != null) {
        signers = ArraysKt.asList(currentSigners);
      }
    } else {
      final Signature[] legacySigners = packageInfo.signatures;
      if (legacySigners != null) {
        signers = ArraysKt.asList(legacySigners);
      }
    }
    List<String> digestStrings = new ArrayList<>();
    for (Signature s : signers) {
      digestStrings.add(signatureDigest(Objects.requireNonNull(s)));
    }

    // Empty digests are dropped, and identical certificates end up as one entry in the set.
    List<String> nonEmptyDigests = new ArrayList<>();
    for (String d : digestStrings) {
      if (d.length() > 0) {
        nonEmptyDigests.add(d);
      }
    }
    Set<String> currentDigests = CollectionsKt.toSet(nonEmptyDigests);
    // Lineage: all current signers when there are several, else the certificate history.
    List<Signature> historicalSigners = CollectionsKt.emptyList();
    if (sdkVersion >= Build.VERSION_CODES.P) {
      final SigningInfo signingInfo = packageInfo.signingInfo;
      if (signingInfo != null) {
        Signature[] resolved;
        // Rotation history applies only to single-signer packages, so with several signers the
        // lineage is the current signers.
        if (signingInfo.hasMultipleSigners()) {
          resolved = signingInfo.getApkContentsSigners();
        } else {
          resolved = signingInfo.getSigningCertificateHistory();
        }

        if (resolved != null) {
          historicalSigners = ArraysKt.asList(resolved);
        }
      }
    } else {
      // Below 28 there is no rotation history, so the lineage is the same as the current signers.
      final Signature[] legacySigners = packageInfo.signatures;
      if (legacySigners != null) {
        historicalSigners = ArraysKt.asList(legacySigners);
      }
    }

    List<String> lineageDigestStrings = new ArrayList<>();
    for (Signature s : historicalSigners) {
      lineageDigestStrings.add(signatureDigest(Objects.requireNonNull(s)));
    }

    List<String> nonEmptyLineageDigests = new ArrayList<>();
    for (String d : lineageDigestStrings) {
      if (d.length() > 0) {
        nonEmptyLineageDigests.add(d);
      }
    }

    Set<String> signerLineageDigests = CollectionsKt.toSet(nonEmptyLineageDigests);
    return new ApkSignatureInfo(packageName, versionCode, currentDigests, signerLineageDigests);
  }

  /**
   * Returns the whole lowercase hex SHA-256 digest of a certificate.
   *
   * @param signature the package certificate to fingerprint
   * @return the digest of the certificate, formatted as lowercase hex
   * @throws IOException declared for callers that serialize certificates
   * @throws NoSuchAlgorithmException if SHA-256 is unavailable
   */
  public static String signatureDigest(final Signature signature)
      throws IOException, NoSuchAlgorithmException {
    // SHA-256 gives 32 bytes, so the result is always 64 hex characters.
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
    Objects.requireNonNull(digest);
    StringBuilder builder = new StringBuilder();
    for (byte b : digest) {
      // A negative byte formats unsigned, so (byte) -1 gives "ff" rather than a sign.
      builder.append(String.format("%02x", b));
    }
    return builder.toString();
  }
}
