/*
 * Phone stand-in (the host's part): the phone's SD card as the system's
 * external-storage documents provider shows it (authority com.android.externalstorage.documents),
 * backed by a folder on this machine, and the grant to the card's tree that the user gave the app
 * earlier in the system's folder picker (a persisted read and write permission, as the host keeps
 * it after takePersistableUriPermission). Document ids are "<volume>:<path in the card>" as the
 * host names them. It serves what DocumentFile's tree calls ask: the document and child queries,
 * creating files and folders and opening a file. Robolectric's content resolver hands a query with
 * selection arguments to the provider in that older form, which a DocumentsProvider refuses; the
 * host's resolver sends it as a query Bundle, and Resolving does so here.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import org.robolectric.android.controller.ContentProviderController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class SdCard extends DocumentsProvider {
	public static final String AUTHORITY = "com.android.externalstorage.documents";
	/** The card's volume id, the root of its document ids. */
	public static final String VOLUME = "1A2B-3C4D";
	private static final String[] DOCUMENT_PROJECTION = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
			Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

	private final File folder;

	private SdCard(File folder) {
		this.folder = folder;
	}

	/** Puts the card (folder) in the phone and gives the app the grant to its tree; returns the tree URI. */
	public static Uri install(Context context, File folder) {
		folder.mkdirs();
		ProviderInfo info = new ProviderInfo();
		info.authority = AUTHORITY;
		info.name = SdCard.class.getName();
		info.packageName = "com.android.externalstorage";
		info.exported = true;
		info.grantUriPermissions = true;
		info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
		info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
		SdCard card = new SdCard(folder);
		card.attachInfo(context, info);
		ContentProviderController.of(new Resolving(card)).create(info);
		Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, VOLUME + ":");
		context.getContentResolver().takePersistableUriPermission(tree,
				Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		return tree;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	private File file(String documentId) throws FileNotFoundException {
		if (!documentId.startsWith(VOLUME + ":")) throw new FileNotFoundException("no such volume: " + documentId);
		File file = new File(folder, documentId.substring(VOLUME.length() + 1));
		if (!file.exists()) throw new FileNotFoundException("no such document: " + documentId);
		return file;
	}

	private String documentId(File file) {
		String path = folder.toURI().relativize(file.toURI()).getPath();
		return VOLUME + ":" + (path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
	}

	private void addRow(MatrixCursor cursor, File file) {
		boolean directory = file.isDirectory();
		String mimeType = "application/octet-stream";
		if (directory) {
			mimeType = Document.MIME_TYPE_DIR;
		} else {
			String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			if (type != null) mimeType = type;
		}
		int flags = directory ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE;
		String name = file.equals(folder) ? VOLUME : file.getName();
		cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId(file)).add(Document.COLUMN_DISPLAY_NAME, name)
				.add(Document.COLUMN_MIME_TYPE, mimeType).add(Document.COLUMN_FLAGS, flags)
				.add(Document.COLUMN_SIZE, file.length()).add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
	}

	@Override
	public Cursor queryRoots(String[] projection) {
		return new MatrixCursor(projection != null ? projection : new String[] {DocumentsContract.Root.COLUMN_ROOT_ID});
	}

	@Override
	public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
		MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_PROJECTION);
		addRow(cursor, file(documentId));
		return cursor;
	}

	@Override
	public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
		MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_PROJECTION);
		File[] children = file(parentDocumentId).listFiles();
		if (children != null) {
			for (File child : children) addRow(cursor, child);
		}
		return cursor;
	}

	@Override
	public boolean isChildDocument(String parentDocumentId, String documentId) {
		String parent = parentDocumentId.endsWith(":") ? parentDocumentId : parentDocumentId + "/";
		return documentId.startsWith(parent);
	}

	@Override
	public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
		File file = new File(file(parentDocumentId), displayName);
		try {
			boolean created = Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdir() : file.createNewFile();
			if (!created) throw new IllegalStateException("failed to create " + file);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return documentId(file);
	}

	@Override
	public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
		return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
	}

	/** The provider as the host's resolver reaches it: queries as a Bundle, the rest as they come. */
	private static final class Resolving extends ContentProvider {
		private final SdCard card;

		Resolving(SdCard card) {
			this.card = card;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return card.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal signal) {
			return card.query(uri, projection, queryArgs, signal);
		}

		@Override
		public String getType(Uri uri) {
			return card.getType(uri);
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			return card.call(method, arg, extras);
		}

		@Override
		public AssetFileDescriptor openAssetFile(Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException {
			return card.openAssetFile(uri, mode, signal);
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException {
			return card.openFile(uri, mode, signal);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return card.insert(uri, values);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return card.update(uri, values, selection, selectionArgs);
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return card.delete(uri, selection, selectionArgs);
		}
	}
}
