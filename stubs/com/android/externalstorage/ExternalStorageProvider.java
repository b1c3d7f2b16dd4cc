// Stand-in for Android's external storage documents provider (authority
// "com.android.externalstorage.documents"), which Robolectric lacks: the folder a user picks in the
// system file picker is a tree of it. Serves the external storage folder with document ids
// "primary:<relative path>"; only creating a document in a tree (an existing name is reused) and
// opening one are served.
package com.android.externalstorage;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsProvider;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ExternalStorageProvider extends DocumentsProvider {
  public static final String AUTHORITY = "com.android.externalstorage.documents";
  private static final String ROOT = "primary:";

  /** The provider as the system declares it: exported, granting, guarded by MANAGE_DOCUMENTS. */
  public static ProviderInfo declaration() {
    ProviderInfo info = new ProviderInfo();
    info.authority = AUTHORITY;
    info.exported = true;
    info.grantUriPermissions = true;
    info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
    info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
    return info;
  }

  private File fileOf(String documentId) throws FileNotFoundException {
    if (!documentId.startsWith(ROOT)) {
      throw new FileNotFoundException("no document " + documentId);
    }
    return new File(Environment.getExternalStorageDirectory(), documentId.substring(ROOT.length()));
  }

  @Override
  public String createDocument(String parentDocumentId, String mimeType, String displayName)
      throws FileNotFoundException {
    File parent = fileOf(parentDocumentId);
    File file = new File(parent, displayName);
    try {
      parent.mkdirs();
      // An existing name is reused and a directory MIME type still makes a file; Android's
      // provider picks a unique name and makes a folder.
      file.createNewFile();
    } catch (IOException e) {
      throw new FileNotFoundException(e.getMessage());
    }
    String path = parentDocumentId.substring(ROOT.length());
    return ROOT + (path.isEmpty() ? "" : path + "/") + displayName;
  }

  @Override
  public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
      throws FileNotFoundException {
    return ParcelFileDescriptor.open(fileOf(documentId), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public boolean isChildDocument(String parentDocumentId, String documentId) {
    return documentId.startsWith(parentDocumentId.endsWith(":") ? parentDocumentId : parentDocumentId + "/");
  }

  @Override
  public Cursor queryRoots(String[] projection) {
    throw new UnsupportedOperationException("not served");
  }

  @Override
  public Cursor queryDocument(String documentId, String[] projection) {
    throw new UnsupportedOperationException("not served");
  }

  @Override
  public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
    throw new UnsupportedOperationException("not served");
  }

  @Override
  public boolean onCreate() {
    return true;
  }
}
