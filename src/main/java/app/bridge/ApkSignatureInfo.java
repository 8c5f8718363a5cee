/*
 * Value holder for a package's name, version code and two sets of signer digests. Two instances
 * are equal only when all four fields match, and hashCode folds the same four fields.
 */
package app.bridge;

import java.util.Objects;
import java.util.Set;

/** Package name, version code and signer digests of a package. */
public final class ApkSignatureInfo {
  public final String packageName;
  public final long versionCode;
  public final Set<String> signerDigests;
  public final Set<String> signerLineageDigests;

  public ApkSignatureInfo(
      final String packageName,
      final long versionCode,
      final Set<String> signerDigests,
      final Set<String> signerLineageDigests) {
    this.packageName = packageName;
    this.versionCode = versionCode;
    // The sets are kept by reference, so later changes to them show up in equals, hashCode and
    // toString.
    this.signerDigests = signerDigests;
    this.signerLineageDigests = signerLineageDigests;
  }

  @Override
  public final boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ApkSignatureInfo)) {
      return false;
    }
    ApkSignatureInfo other = (ApkSignatureInfo) o;
    if (!Objects.equals(packageName, other.packageName)) {
      return false;
    }
    if (versionCode != other.versionCode) {
      return false;
    }
    // Set equality ignores order, so the same digests in a different order still match.
    if (!Objects.equals(signerDigests, other.signerDigests)) {
      return false;
    }
    if (!Objects.equals(signerLineageDigests, other.signerLineageDigests)) {
      return false;
    }
    return true;
  }

  @Override
  public final int hashCode() {
    // Every reference field is dereferenced here, so hashCode needs all of them non-null. The
    // result is ((name*31 + versionHash)*31 + signerHash)*31 + lineageHash.
    int result = packageName.hashCode() * 31;
    result = (Long.hashCode(versionCode) + result) * 31;
    result = (signerDigests.hashCode() + result) * 31;
    return signerLineageDigests.hashCode() + result;
  }

  @Override
  public final String toString() {
    return "ApkSignatureInfo(packageName=" + packageName + ", versionCode=" + versionCode
        + ", signerDigests=" + signerDigests
        + ", signerLineageDigests=" + signerLineageDigests + ")";
  }
}
