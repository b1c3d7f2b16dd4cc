package com.fenbetor.example

import android.app.ApplicationPackageManager
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import java.security.cert.X509Certificate
import java.util.jar.JarFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplicationPackageManager

/**
 * Device part that Robolectric lacks: its package manager reads an archive's package name, but not
 * its signer (the framework's verifier needs native zip code). Here the signer is read from the file
 * itself, as the device would: the archive's JAR signature is verified by the JDK, and an unsigned,
 * tampered or unreadable archive gives no package info. Registered in robolectric.properties.
 */
@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class ShadowArchivePackageManager : ShadowApplicationPackageManager() {
  @Implementation
  public override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
    val signers = PackageManager.GET_SIGNING_CERTIFICATES
    // The base shadow cannot read signers, so it is asked without GET_SIGNING_CERTIFICATES. The
    // signer is added below, and only when the caller asked for it.
    val info = super.getPackageArchiveInfo(archiveFilePath, flags and signers.inv())
    // An unknown archive, or a call that did not ask for signers, gets the base result as it is.
    if (info == null || flags and signers == 0) return info
    // If any entry is unsigned, has a different signer set or fails to verify, the whole archive
    // gives null, so a caller can't tell "unsigned" from "unreadable".
    val signatures = jarSigners(File(archiveFilePath))?.map { Signature(it.encoded) } ?: return null
    info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(signatures.toTypedArray()) }
    return info
  }

  /** The certificates that signed every entry of the archive, or null when they are not one set. */
  private fun jarSigners(file: File): Set<X509Certificate>? = try {
    JarFile(file, true).use { jar ->
      var signers: Set<X509Certificate>? = null
      for (entry in jar.entries()) {
        // Directories and META-INF entries (the signature files themselves) carry no code signers
        // and are not compared.
        if (entry.isDirectory || entry.name.startsWith("META-INF/")) continue
        // codeSigners is only filled in once the entry has been read to its end.
        jar.getInputStream(entry).use { it.readAllBytes() } // reading checks the entry's digest
        // Only the first certificate of each signer's path counts, which is the signer's own
        // certificate.
        val entrySigners = entry.codeSigners?.map { it.signerCertPath.certificates[0] as X509Certificate }?.toSet()
        if (entrySigners == null || (signers != null && signers != entrySigners)) return null
        signers = entrySigners
      }
      // An archive with no entries outside META-INF also gives null.
      signers
    }
  } catch (e: Exception) {
    // A digest mismatch (SecurityException) and any read error give null as well.
    null
  }
}
