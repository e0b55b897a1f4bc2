/*
 * Drives a full-screen camera capture that turns one shot into a user photo, an article image or
 * an attached document, saves it and returns a result. The activity holds the view side, and a
 * retained headless fragment holds all capture state, so flags, image bytes and background tasks
 * survive activity recreation. A captured JPEG goes to ImageProcessingTask for cropping, scaling,
 * rotation and a thumbnail, and then CameraPictureDialog asks what to do with it. The dialog's
 * callbacks start SaveImageTask, which writes files and database rows and then calls
 * finishWithResult. Tasks and the inactivity timeout reach the activity through getActivity() and
 * act only while it is resumed, and onPostResume replays a pending dialog, save result or timeout.
 */
package it.mimedex.iriday;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CameraActivity extends KeepScreenOnActivity implements CameraErrorDialogFragment.CameraErrorDialogFragmentListener, CameraPictureDialog.CameraPictureListener {
	private static final String TAG = DebugUtils.makeLogTag("CameraActivity");
	
	/**
	 * isAttachment is true only for the two document kinds, which SaveImageTask stores as
	 * Documents rows instead of image rows.
	 */
	public static enum CameraOutputType {
		USER_PHOTO				(false),
		ARTICLE_IMAGE			(false),
		DETTAGLI_LAVORO_DOCUMENT_PHOTO		(true),
		TICKET_DOCUMENT_PHOTO	(true);
		
		public boolean isAttachment;
		
		private CameraOutputType(boolean isAttachment) {
			this.isAttachment = isAttachment;
		}
	}

	/**
	 * This order is the cycling order of nextFlashMode (auto, on, off, then auto again), limited
	 * to what the camera supports.
	 */
	public static final String[] FLASH_MODES = new String[] {Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF};

	/**
	 * Retained fragment, found by tag in onCreate, that owns every piece of state that must
	 * outlive a configuration change.
	 */
	CameraHeadless headless;
	private CameraErrorDialogFragment errorDialog;
	private CameraFragment controlsFragment;
	
	/**
	 * Set in onPostResume and cleared in onPause; task callbacks and the timeout check it before
	 * showing dialogs or finishing.
	 */
	private boolean resumed = false;
	
	/**
	 * Serializable so finishWithResult can put it into the result Intent; imageData holds whatever
	 * thumbnail bytes existed when insertDocument ran.
	 */
	public static class CapturedDocument implements Serializable {
		String syncKey;
		byte[] imageData;		
		String fileName;
		String mimeType;
		String path;
		long timestamp;
	}

	public static class CameraSlot {
		int cameraId;

		boolean frontFacing;

		/** The 3-2-1 countdown before the shot, used on the user-facing camera. */
		boolean timerEnabled;

		public CameraSlot(int cameraId, boolean frontFacing) {
			super();
			this.cameraId = cameraId;
			this.frontFacing = frontFacing;
			// The countdown defaults to on only for the front-facing camera.
			this.timerEnabled = frontFacing;
		}

		private List<String> flashModes = new ArrayList<String>();
		/**
		 * -1 means no flash choice; hasFlashModes treats any index outside the list as no flash.
		 */
		private int flashModeIndex = -1;
		
		private boolean hasFlashModes() {
			if ((flashModes != null) && (flashModes.size() > 0) && (flashModeIndex >= 0) && (flashModeIndex < flashModes.size())) {
				return true;
			} else {
				return false;
			}
		}
		
		public String getFlashMode() {
			if (hasFlashModes()) {
				return flashModes.get(flashModeIndex);
			} else {
				return null;
			}
		}
		
		/**
		 * Advances cyclically and returns the new mode, e.g. with [auto, on, off] at index 2 it
		 * wraps to 0 and returns auto; with no modes it changes nothing and returns null.
		 */
		public String nextFlashMode() {
			if (hasFlashModes()) {
				flashModeIndex++;
				if (flashModeIndex >= flashModes.size())
					flashModeIndex = 0;
				return getFlashMode();
			} else {
				return null;
			}
		}
		
		/**
		 * Filters the camera's list down to FLASH_MODES in that order. A list with one mode or
		 * none leaves the list empty, so getFlashMode returns null. A still-valid index is kept;
		 * otherwise it falls back to auto, then off, and if neither exists everything is cleared.
		 * Example: supported [off, torch, on] gives [on, off] and index 1 (off).
		 */
		public void setSupportedFlashModes(List<String> modes) {
			flashModes = new ArrayList<String>();
			if ((modes != null) && (modes.size() > 1)) {
				// aggiunge le modalità supportate nell'ordine di FLASH_MODES
				for (String mode : FLASH_MODES) {
					if (modes.indexOf(mode) >= 0)
						flashModes.add(mode);
				}
				if (flashModes.size() > 0) {
					if ((flashModeIndex < 0) || (flashModeIndex >= flashModes.size())) {
						int autoIndex = flashModes.indexOf(Camera.Parameters.FLASH_MODE_AUTO);
						if (autoIndex >= 0) {
							flashModeIndex = autoIndex;
						} else {
							flashModeIndex = flashModes.indexOf(Camera.Parameters.FLASH_MODE_OFF);
						}
					}
				}
				if (!hasFlashModes()) {
					flashModes = new ArrayList<String>();
					flashModeIndex = -1;
				}
			}
		}
	
	}
	
	/**
	 * UI-less fragment kept with setRetainInstance, so one instance spans activity recreation and
	 * keeps the buffers, camera slots, timeout handler and running tasks.
	 */
	public static class CameraHeadless extends Fragment {
		private static final String TAG = DebugUtils.makeLogTag("CameraHeadless");
		
		private int userId;
		private int articleId;
		private Integer modelArticleId;
		CameraActivity.CameraOutputType cameraType;
		String referenceRowSyncKey;
		Integer referenceRowId;
		int rotation;

		private Handler handler;
		
		private boolean processing = false;
		private boolean imageCaptured = false;
		private boolean pictureDialogShown = false;
		private boolean busy = false;
		private boolean documentSaved = false;
		private boolean timedOut = false;
		/**
		 * Written on the main thread and read by both tasks' doInBackground; SaveImageTask also
		 * replaces thumbnailData from its worker thread.
		 */
		private volatile byte[] imageData;
		private volatile byte[] thumbnailData;
		private CapturedDocument document;
		private List documentTypes;
		
		/**
		 * Key 0 is the back camera and key 1 the front; SparseArray keeps keys sorted, so when
		 * both exist index 0 is back and index 1 is front.
		 */
		SparseArray<CameraSlot> cameraSlots = new SparseArray<CameraSlot>();
		/**
		 * Index for valueAt, not a key; onCreate sets it and switchCamera cycles it.
		 */
		int currentCameraIndex = -1;
		
		/**
		 * True while the picture dialog holds an unsaved shot; onCancelled clears it.
		 */
		boolean photoPending = false;
		
		/**
		 * Each save entry point sets busy before the task starts, which makes onBackPressed ignore
		 * back presses from then on.
		 */
		private void saveDocument(String tableName, String referenceRowSyncKey, Integer referenceRowId, String title) {
			busy = true;
			new SaveImageTask(tableName, referenceRowSyncKey, referenceRowId, title).execute();
		}
		
		private void saveUserPhoto() {
			busy = true;
			new SaveImageTask().execute();
		}
		
		private void saveArticleImage(boolean isArticleImage, boolean isModelImage) {
			busy = true;
			new SaveImageTask(isArticleImage, isModelImage).execute();
		}
		
		/**
		 * Relies on currentCameraIndex being in range; onCreate forces it to 0 when the preferred
		 * camera is missing.
		 */
		CameraSlot currentCameraSlot() {
			return cameraSlots.valueAt(currentCameraIndex);
		}

		private class ImageProcessingTask extends AsyncTask<Void, Void, ImageProcessingTask.ProcessedImage> {
			
			private CameraOutputType outputType;
			private int rotation;
			private boolean mirrored;
			
			public ImageProcessingTask(CameraOutputType cameraOutputType, int rotation, boolean mirrored) {
				super();
				this.outputType = cameraOutputType;
				this.rotation = rotation;
				this.mirrored = mirrored;
			}
			
			class ProcessedImage {
				 byte[] jpegImage;
				 byte[] thumbnailImage;
						
			}

			/**
			 * Decodes to a Bitmap only when a crop, resize or rotation is needed; otherwise the
			 * original JPEG bytes pass through unchanged.
			 */
			private ProcessedImage processBitmap(CameraOutputType outputType, byte[] jpegData, int rotation, boolean mirrored) {
				Bitmap bitmap = null;
				int originalImageSize = jpegData.length;
				
				// dimensiona l'immagine
				
				// rileva dimensione immagine
	            int yourImageWidth;
	            int yourImageHeight;
	            BitmapFactory.Options options = new BitmapFactory.Options();			
				// Reads only the dimensions, without allocating pixels.
				options.inJustDecodeBounds = true;
	            BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
	            yourImageWidth = options.outWidth;
	            yourImageHeight = options.outHeight;

	            double imageAspectRatio = ((double) yourImageWidth) / ((double) yourImageHeight);
	            double targetAspectRatio = imageAspectRatio;
	            // USER_PHOTO and ARTICLE_IMAGE are cropped to a square; document kinds keep their
	            // own ratio, so the crop is skipped.
	            switch (outputType) {
				case USER_PHOTO:
				case ARTICLE_IMAGE:
					targetAspectRatio = 1.0d;
					break;
				default:
					targetAspectRatio = imageAspectRatio;
				}
				
	            if (imageAspectRatio != targetAspectRatio) {
		            int calcoloHeight = yourImageHeight;
		            int calcoloWidth = yourImageWidth;
		            int calcoloLeft = 0;
		            int calcoloTop = 0;
		            // The crop is centered on the longer side. Example: 4000x3000 has ratio 1.33 >
		            // 1, so width becomes 3000 and left becomes 500, giving a 3000x3000 crop.
		            if (imageAspectRatio > targetAspectRatio) {
		            	calcoloWidth = ((int) (((double) yourImageHeight) * targetAspectRatio));
		            	calcoloLeft = (yourImageWidth - calcoloWidth) / 2;
		            } else {
		            	calcoloHeight = ((int) (((double) yourImageWidth) / targetAspectRatio));
		            	calcoloTop = (yourImageHeight - calcoloHeight) / 2;
		            }
		            if (calcoloTop < 0) calcoloTop = 0;
		            if (calcoloLeft < 0) calcoloLeft = 0;	 
		            // When the offset rounds to zero, as with a one-pixel difference, no crop is
		            // made and bitmap stays null.
		            if ((calcoloTop != 0) || (calcoloLeft != 0)) {
		            	// ritaglia l'immagine
		            	yourImageWidth = calcoloWidth;
		            	yourImageHeight = calcoloHeight;
		            	// stima la nuova dimensione 
		            	originalImageSize = (int) (((double) originalImageSize) * (((double) calcoloWidth) / options.outWidth) * (((double) calcoloHeight) / options.outHeight));
		            	options = new BitmapFactory.Options();
		            	Bitmap nonCroppedBitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
		            	bitmap = Bitmap.createBitmap(nonCroppedBitmap, calcoloLeft, calcoloTop, calcoloWidth, calcoloHeight);
		            }						
				}

				boolean rotate = rotation != 0;
				if (rotation % 180 == 0) {
					int tempSize = yourImageWidth;
					yourImageWidth = yourImageHeight;
					yourImageHeight = tempSize;
				}
				boolean resize = false;
				
				// dimensione limite dell'immagine
				int maxImageSize = 768000;
				// The square root of the size ratio is used per side, so the area, and roughly the
				// byte count, shrinks to the limit. Example: 3072000 bytes gives sqrt(0.25) = 0.5;
				// any size at or under 768000 gives a factor of at least 1 and no resize.
				float scalingFactor = (float) Math.sqrt(((double) maxImageSize) / ((double) originalImageSize));
				if (scalingFactor < 1.0f) {
					resize = true;
				}
				
				if (resize || rotate) {
					// Reuses the cropped bitmap when there is one, otherwise decodes the full
					// JPEG.
					if (bitmap == null) {
		            	options = new BitmapFactory.Options();
		            	bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
					}
					Matrix matrix = new Matrix();
		
					if (resize) {
						matrix.postScale(scalingFactor, scalingFactor);
					}
					if (rotate) {
						// Front-facing shots are mirrored, so the rotation is applied in the
						// opposite direction.
						if (mirrored) {
							matrix.postRotate(-rotation);
						} else {
							matrix.postRotate(rotation);
						}
					}
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					yourImageHeight = bitmap.getWidth();
					yourImageWidth = bitmap.getHeight();
				}

				// Re-encoding at quality 80 happens only when a bitmap was produced.
				if (bitmap != null) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
					jpegData = bos.toByteArray();
				}
				// Stays null for the document kinds.
				byte[] thumbnail = null;
				
				if ((outputType == CameraOutputType.USER_PHOTO) || (outputType == CameraOutputType.ARTICLE_IMAGE)) {
	                // Takes the larger factor so the shorter side ends at 400. Example: 1000 and
	                // 800 give max(0.4, 0.5) = 0.5, i.e. 500 by 400. If a side is already 400 or
	                // less, the factor is at least 1 and the JPEG itself serves as the thumbnail.
	                float thumbnailScalingFactor = Math.max(400.0f / yourImageHeight, 400.0f / yourImageWidth);
					if (thumbnailScalingFactor < 1.0f) {
						if (bitmap == null) {
			            	options = new BitmapFactory.Options();
			            	bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
						}
						Matrix matrix = new Matrix();
						matrix.postScale(thumbnailScalingFactor, thumbnailScalingFactor);
						Bitmap bitmapThumbnail = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						bitmapThumbnail.compress(Bitmap.CompressFormat.JPEG, 80, bos);
						thumbnail = bos.toByteArray();
						bitmapThumbnail.recycle();
					} else {
						thumbnail = jpegData;
					}
				}
				
				// Recycled only after both encodings that read it have finished.
				if (bitmap != null) bitmap.recycle();
				
				ProcessedImage result = new ProcessedImage();
				result.jpegImage = jpegData;
				result.thumbnailImage = thumbnail;
				return result;
			}

			@Override
			protected ProcessedImage doInBackground(Void... params) {
				return processBitmap(outputType, imageData, rotation, mirrored);
			}
			
			@Override
            protected void onPostExecute(ProcessedImage image) {
				// Runs on the main thread. imageData is replaced by the processed JPEG, so a later
				// save writes that version. If the activity is gone or paused, imageCaptured lets
				// onPostResume show the dialog instead.
				processing = false;
				imageCaptured = true;
				imageData = image.jpegImage;
				thumbnailData = image.thumbnailImage;
				if (getActivity() != null) {
					((CameraActivity) getActivity()).showPictureDialog();
				}
            }
		}
		
		/**
		 * Each constructor serves one dialog outcome: no arguments for USER_PHOTO, two flags for
		 * ARTICLE_IMAGE, and table plus reference row for the document kinds; the fragment's
		 * cameraType decides which fields are read.
		 */
		private class SaveImageTask extends AsyncTask<Void, Void, Void> {
			private boolean isModelImage;
			private boolean isArticleImage;
			private Integer referenceRowId;
			String referenceRowSyncKey;
			private String tableName;
			private String documentTitle;
			private boolean uploadToModel;

			public SaveImageTask() {
				super();
			}
			
			public SaveImageTask(boolean isArticleImage, boolean isModelImage) {
				this.isArticleImage = isArticleImage;
				this.isModelImage = isModelImage;
			}

			public SaveImageTask(String tableName, String referenceRowSyncKey, Integer referenceRowId, String title) {
				super();
				this.documentTitle = title;
				this.tableName = tableName;
				this.referenceRowSyncKey = referenceRowSyncKey;
				this.referenceRowId = referenceRowId;
			}

			/**
			 * Looks up the article's current image through the joined IMMAGINI_ARTICOLI route. An
			 * existing row is overwritten in place, so the article keeps the same image id;
			 * otherwise the new image row and the article's link are written in one applyBatch.
			 */
			private void upsertImage(int articleId, boolean uploadToModel, String syncKey, String id,
					String mimeType, String path, String fullSizePath) throws OperationApplicationException, RemoteException {
				// se l'immagine dell'articolo è già presente la aggiorniamo, altrimenti la inseriamo
				//   e poi aggiorniamo l'immagine dell'articolo

				ContentResolver contentResolver = MyApplication.getAppContext().getContentResolver();
				
				Cursor cursor = null;
				int imageId = -1;
				try {
					String[] projection = new String[] {
							"tArticles._id AS articleID",
							"tImages.*"
							};
					String selection = ("articleID = " + articleId);
					cursor = contentResolver.query(IridayProvider.UriRoute.IMMAGINI_ARTICOLI.getUri(), projection, selection, null, null);
		
					// Only the first matching row is used; with no row imageId stays -1 and the
					// insert path is taken.
					if ((cursor != null) && (cursor.moveToNext())) {
		                imageId = cursor.getInt(cursor.getColumnIndex("_id"));
					}
				} finally {
					if (cursor != null) cursor.close();
				}
				
				
                // Runs under SyncPreferences.LOCK so each write gets its own DbVersion; updates
                // also reset ServerDocumentId to null and TransferAttempt to 0.
                synchronized (SyncPreferences.LOCK) {
					ContentValues values = new ContentValues();
					values.put("SyncKey", syncKey);
					values.put("Code", id);
					values.put("TypeId", 1);
					values.put("StateId", 5);
					values.put("MimeType", mimeType);
					values.put("Path", path);
					values.put("FullSizeImagePath", fullSizePath);
					values.put("TransferAttempt", 0);
					values.put("ImageTimestamp", ServerTimeClock.now());
					values.put("UploadToModel", uploadToModel);
					values.put("DbVersion", SyncPreferences.incrementDbVersion());
					values.putNull("ServerDocumentId");
					values.put("UpdateUserId", userId);
		
					if (imageId != -1) {
						String where = "_id = " + imageId;
						contentResolver.update(IridayProvider.UriRoute.IMAGES.getUri(), values, where, null);
					} else {
						ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
						operations.add(
								ContentProviderOperation.newInsert(IridayProvider.UriRoute.IMAGES.getUri()).withValues(values).build()
							);
						// The back-reference sets ImageId to the id returned by operation 0, the
						// image insert, so the article points at the new row within the same
						// batch.
						operations.add(
								ContentProviderOperation.newUpdate(IridayProvider.UriRoute.ARTICLES.getUri()).withValueBackReference("ImageId", 0)
								.withSelection("_id = " + articleId, null).build()
							);
						contentResolver.applyBatch("it.mimedex.iriday.attendance.contentprovider", operations);
					}
	            }
			}
			
			
			/**
			 * Fills the fragment's document first, using thumbnailData as it stands, so
			 * finishWithResult can return it; then inserts a Documents row that names the target
			 * row by both id and sync key.
			 */
			private void insertDocument(String syncKey, MimeType mimeType, String path) {
				document = new CapturedDocument();
				document.syncKey = syncKey;
				document.timestamp = ServerTimeClock.now();
				document.imageData = thumbnailData;
				// The file name joins title and extension with a dot, while FileExtension below
				// stores the extension with its leading dot.
				document.fileName = documentTitle + "." + mimeType.getEstensione();
				document.mimeType = mimeType.getMimeType();
				document.path = path;
                synchronized (SyncPreferences.LOCK) {
					ContentResolver contentResolver = MyApplication.getAppContext().getContentResolver(); 
					ContentValues values = new ContentValues();
					values.put("DocumentTypologyId", SignatureType.GENERIC.id);
					values.put("SyncKey", syncKey);
					values.put("TableName", tableName);
					values.put("ReferenceTableRowId", referenceRowId);
					values.put("ReferenceTableRowSyncKey", referenceRowSyncKey);
					values.put("FileTitle", documentTitle);
					values.put("FileExtension", "." + mimeType.getEstensione());
					values.put("FileMime", mimeType.getMimeType());
					values.put("StateId", 5);
					values.put("Path", path);
					values.put("CreatedUserId", userId);
					values.put("TransferAttempt", 0);
					values.put("DocumentTimestamp", document.timestamp);
					values.put("UploadToModel", uploadToModel);
					values.put("DbVersion", SyncPreferences.incrementDbVersion());
					contentResolver.insert(IridayProvider.UriRoute.DOCUMENTS.getUri(), values);
                }
			}
		
			/**
			 * Same update-or-insert pattern as upsertImage, keyed on userId and linked through the
			 * user's PhotoId; it sets no UploadToModel or UpdateUserId.
			 */
			private void upsertUserPhoto(String syncKey, String id, String mimeType, String path, String fullSizePath) throws OperationApplicationException, RemoteException {
				// se la foto dell'utente è già presente la aggiorniamo, altrimenti la inseriamo
				//   e poi aggiorniamo la foto dell'utente

				ContentResolver contentResolver = MyApplication.getAppContext().getContentResolver();

				Cursor cursor = null;
				int imageId = -1;
				try {
					String[] projection = new String[] {
							"tUsers._id AS userId",
							"tImages.*"
							};
					String selection = ("userId = " + userId);
					cursor = contentResolver.query(IridayProvider.UriRoute.FOTO_UTENTI.getUri(), projection, selection, null, null);
		
					if ((cursor != null) && (cursor.moveToNext())) {
		                imageId = cursor.getInt(cursor.getColumnIndex("_id"));
					}
				} finally {
					if (cursor != null) cursor.close();
				}
				
				
                synchronized (SyncPreferences.LOCK) {
					ContentValues values = new ContentValues();
					values.put("SyncKey", syncKey);
					values.put("Code", id);
					values.put("TypeId", 0);
					values.put("StateId", 5);
					values.put("MimeType", mimeType);
					values.put("Path", path);
					values.put("FullSizeImagePath", fullSizePath);
					values.put("TransferAttempt", 0);
					values.put("ImageTimestamp", ServerTimeClock.now());
					values.put("DbVersion", SyncPreferences.incrementDbVersion());
					values.putNull("ServerDocumentId");
		
					if (imageId != -1) {
						String where = "_id = " + imageId;
						contentResolver.update(IridayProvider.UriRoute.IMAGES.getUri(), values, where, null);
					} else {
						ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
						operations.add(
								ContentProviderOperation.newInsert(IridayProvider.UriRoute.IMAGES.getUri()).withValues(values).build()
							);
						operations.add(
								ContentProviderOperation.newUpdate(IridayProvider.UriRoute.USERS.getUri()).withValueBackReference("PhotoId", 0)
								.withSelection("_id = " + userId, null).build()
							);
						contentResolver.applyBatch("it.mimedex.iriday.attendance.contentprovider", operations);
					}
	            }
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Holds DatabaseSchema.readLock across both the file writes and the database
				// changes. A new random syncKey identifies the record and, for document kinds,
				// also names the file.
				synchronized (DatabaseSchema.readLock) {
					String syncKey = IdGenerator.createRandomId();
					MimeType mimeType = MimeType.JPEG; 
					String id;
					String path;
					String fullSizeImageAbsolutePath;
					switch (cameraType) {
					case USER_PHOTO:
						id = Integer.toString(userId);
						path = FileStatics.imageFilePath(id, 0, mimeType.getMimeType());
						fullSizeImageAbsolutePath = FileStatics.buildImagePath(id, 0, mimeType.getMimeType(), true);
						break;
					case ARTICLE_IMAGE:
						if (isArticleImage) {
							id = Integer.toString(articleId);
						} else {
							// When the dialog chose the model rather than the article, the model
							// article id names the files.
							id = Integer.toString(modelArticleId);
						}
						path = FileStatics.imageFilePath(id, 1, mimeType.getMimeType());
						fullSizeImageAbsolutePath = FileStatics.buildImagePath(id, 1, mimeType.getMimeType(), true);

						break;
					case DETTAGLI_LAVORO_DOCUMENT_PHOTO:
					case TICKET_DOCUMENT_PHOTO:
						fullSizeImageAbsolutePath = FileStatics.documentFilePath(syncKey);
						id = path = null;
						break;
					default:
						throw new RuntimeException("CameraOutputType " + cameraType + " non supportato");
					}

					File imageFile = null;
					File thumbnailFile = null;
					FileOutputStream out = null;
					FileOutputStream thumbnailOut = null;

					try {
						// salva l'immagine completa
						imageFile = new File(fullSizeImageAbsolutePath);
						// Passing false truncates any file already at that path.
						out = new FileOutputStream(imageFile, false);
						out.write(imageData);
						if ((cameraType == CameraOutputType.USER_PHOTO) || (cameraType == CameraOutputType.ARTICLE_IMAGE)) {
							// salva il thumbnail normale
							thumbnailFile = new File(path);
							thumbnailOut = new FileOutputStream(thumbnailFile, false);
							thumbnailOut.write(thumbnailData);
						}
						Resources res = MyApplication.getAppContext().getResources();
						switch (cameraType) {
						case USER_PHOTO:
							upsertUserPhoto(syncKey, id, mimeType.getMimeType(), path, fullSizeImageAbsolutePath);
							// The arguments hold dimension resource ids, which
							// getDimensionPixelOffset converts to pixels. This runs after the
							// upsert, so the thumbnail file on disk stays larger than the copy
							// returned in the result Intent.
							int immagineUtenteResizedBitmapWidth = res.getDimensionPixelOffset(getArguments().getInt("resizedBitmapWidth") );
							int immagineUtenteResizedBitmapHeight = res.getDimensionPixelOffset(getArguments().getInt("resizedBitmapHeight"));
			                // crea il thumbnail
							thumbnailData = ImageUtils.downscaleJpeg(thumbnailData, immagineUtenteResizedBitmapWidth, immagineUtenteResizedBitmapHeight, 80);

							break;
						case ARTICLE_IMAGE:
			                // inserisci l'immagine e aggiorna l'articolo
							upsertImage(isArticleImage ? articleId : modelArticleId, isArticleImage && isModelImage, syncKey, id, mimeType.getMimeType(), path, fullSizeImageAbsolutePath);

							break;
						case DETTAGLI_LAVORO_DOCUMENT_PHOTO:
							// inserisci il document nella tabella Documents
							insertDocument(syncKey, mimeType, fullSizeImageAbsolutePath);

							break;
						case TICKET_DOCUMENT_PHOTO:
							// Must come before insertDocument, which copies thumbnailData into the
							// returned document; the preview is cut from the full image because
							// processing made no thumbnail for this kind.
							int dettagliLavoroAnteprimaFotoResizedBitmapWidth = res.getDimensionPixelOffset(getArguments().getInt("resizedBitmapWidth") );
							int dettagliLavoroAnteprimaFotoResizedBitmapHeight = res.getDimensionPixelOffset(getArguments().getInt("resizedBitmapHeight"));
			                // crea il thumbnail
							thumbnailData = ImageUtils.downscaleJpeg(imageData, dettagliLavoroAnteprimaFotoResizedBitmapWidth, dettagliLavoroAnteprimaFotoResizedBitmapHeight, 80);
							// inserisci il document nella tabella Documents
							insertDocument(syncKey, mimeType, fullSizeImageAbsolutePath);

							break;
						default:
							throw new RuntimeException("CameraOutputType " + cameraType + " non supportato");
						}
					} catch (IOException | RemoteException | OperationApplicationException e) {
						imageData = null;
						imageFile.delete();
						thumbnailData = null;
						if (thumbnailFile != null) thumbnailFile.delete();
						ErrorsStatics.logCaughtException(e);
					} finally {
						if (out != null)
							try {
								out.close();
							} catch (IOException e) {
								ErrorsStatics.logCaughtException(e);
							}
						if (thumbnailOut != null)
							try {
								thumbnailOut.close();
							} catch (IOException e) {
								ErrorsStatics.logCaughtException(e);
							}
					}
				}
				return null; 
			}

			@Override
            protected void onPostExecute(Void result) {
				// documentSaved lets onPostResume finish later if the activity was not resumed
				// when the save ended.
				documentSaved = true;
				if (getActivity() != null) {
					((CameraActivity) getActivity()).finishWithResult();
				}
            }
			
		}
		
		/**
		 * Resets the inactivity timer by dropping any pending callback and scheduling a new one
		 * 120000 ms of uptime from now. timedOut stays set, so onPostResume can still finish an
		 * activity that was paused when it fired.
		 */
		void startTimeout() {
			cancelTimeout();
			Runnable timeout = new Runnable() {
				
				@Override
				public void run() {
					timedOut = true;
					if (getActivity() != null) {
						((CameraActivity) getActivity()).finishOnTimeout();
					}
				}
			};
			handler.postAtTime(timeout, SystemClock.uptimeMillis() + 120000L);
		}

		void cancelTimeout() {
			// A null token removes every callback and message on this handler, which here holds
			// only the timeout runnable.
			handler.removeCallbacksAndMessages(null);
		}

		void processImage(byte[] data) {
			// Flags are reset first so showPictureDialog waits for the new result; mirrored comes
			// from whether the current camera faces the front.
			processing = true;
			imageCaptured = false;
			pictureDialogShown = false;
            imageData = data;
            new ImageProcessingTask(cameraType, rotation, currentCameraSlot().frontFacing).execute();
		}

		void switchCamera(CameraFragment cam) {
			// Wraps around, e.g. from index 1 of two slots back to 0. Detaching and reattaching
			// the camera fragment tears it down and rebuilds it, and switching counts as activity,
			// so the timeout restarts.
			currentCameraIndex++;
			if (currentCameraIndex >= cameraSlots.size()) currentCameraIndex = 0;
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			// Keeps the detach and the attach as separate steps, which a reordered transaction may
			// collapse.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ft.setReorderingAllowed(false);
			ft.detach(cam).attach(cam).commit();
			startTimeout();
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
			handler = new Handler();
			startTimeout();

			// The arguments are the launching Intent's extras. Camera ids come from the
			// cameraPrefs preferences, and the activity is finished when neither id is stored.
			userId = getArguments().getInt("USER_ID", 0);
			articleId = getArguments().getInt("ARTICLE_ID", 0);
			if (getArguments().containsKey("MODEL_ARTICLE_ID"))
				modelArticleId = getArguments().getInt("MODEL_ARTICLE_ID");

			Gson gson = new Gson();
			Type listaDocTypes = new TypeToken<ArrayList<CameraPictureDialog.DocumentChoice>>() { }.getType();
			// Parsed into DocumentChoice objects that getDocuments exposes.
			documentTypes = gson.fromJson(getArguments().getString("documentJson"), listaDocTypes);
			
			// verifica che esista una camera, altrimenti chiude l'attivita'
			SharedPreferences prefs = MyApplication.getAppContext().getSharedPreferences("cameraPrefs", Context.MODE_PRIVATE);
			int frontCameraId = prefs.getInt("frontCameraId", -1);
			if (frontCameraId != -1) {
				cameraSlots.put(1, new CameraSlot(frontCameraId, true));
			}
			int backCameraId = prefs.getInt("backCameraId", -1);
			if (backCameraId != -1) {
				cameraSlots.put(0, new CameraSlot(backCameraId, false));
			}
			if ((cameraSlots.size() == 0) && (getActivity() != null)) {
				getActivity().finish();
			}
			cameraType = (CameraOutputType) getArguments().getSerializable("CAMERA_TYPE");
			referenceRowSyncKey = getArguments().getString("referenceRowSyncKey");
			if (getArguments().containsKey("referenceRowId"))
				referenceRowId = getArguments().getInt("referenceRowId");
			
			currentCameraIndex = -1;
			// Article and document kinds start on the back camera (key 0) and USER_PHOTO on the
			// front (key 1); indexOfKey returns -1 when that camera is missing, and the fallback
			// takes the slot at index 0.
			switch (cameraType) {
			case ARTICLE_IMAGE:
				// break non inserito intenzionalmente
			case DETTAGLI_LAVORO_DOCUMENT_PHOTO:
			case TICKET_DOCUMENT_PHOTO:
				currentCameraIndex = cameraSlots.indexOfKey(0);
				break;
			case USER_PHOTO:
				currentCameraIndex = cameraSlots.indexOfKey(1);
				break;
			}
			if (currentCameraIndex < 0)
				currentCameraIndex = 0;
		}
	}

	private void showPictureDialog() {
		// Runs once per capture and only while resumed; it is called from both ImageProcessingTask
		// and onPostResume. The countdown is turned off while the dialog is up, and the timeout
		// restarts for the user's choice.
		if (resumed && headless.imageCaptured && !headless.pictureDialogShown) {
			headless.pictureDialogShown = true;
			controlsFragment.setTimerEnabled(false);
			if (headless.cameraType == CameraOutputType.ARTICLE_IMAGE) {
				CameraPictureDialog.showArticleImage(this, headless.imageData, headless.modelArticleId != null);
			} else {
				CameraPictureDialog.showForType(this, headless.imageData, headless.cameraType);
			}
			headless.photoPending = true;
			headless.startTimeout();
		}
	}
	
	@Override
	protected void onPause() {
		// With resumed cleared, later callbacks wait for onPostResume; the error dialog is
		// dismissed, not kept across the pause.
		resumed = false;
		if (errorDialog != null) errorDialog.dismiss();
		super.onPause();
	}

	private void finishOnTimeout() {
		if (resumed) {
			// Returns RESULT_CANCELED with its own action, so the caller can tell a timeout from a
			// plain cancel.
			setResult(RESULT_CANCELED, new Intent("it.mimedex.iriday.PinPromptFragment.action.TEMPO_SCADUTO"));
			finish();
		}
	}
	
	private void finishWithResult() {
		if (resumed) {
			// A sync starts before finishing. Only TICKET_DOCUMENT_PHOTO and USER_PHOTO set a
			// result; the other kinds finish without setting one.
			new MainSyncManager().syncNow();
			switch (headless.cameraType) {
			case TICKET_DOCUMENT_PHOTO:
				if (headless.document != null) {
					Intent data = new Intent();
					data.putExtra("document", headless.document);
					setResult(RESULT_OK, data);
				} else {
					setResult(RESULT_CANCELED);
				}
				break;
			case USER_PHOTO:
				if (headless.thumbnailData != null) {
					Intent data = new Intent();
					data.putExtra("photoThumbnail", headless.thumbnailData);
					setResult(RESULT_OK, data);
				} else {
					setResult(RESULT_CANCELED);
				}
			}
			finish();
		}
	}
	
	@Override
	public List getDocuments() {
		return headless.documentTypes;
	}

	public void showCameraErrorDialog() {
		errorDialog = CameraErrorDialogFragment.show(this);
	}

	@Override
	public void onCameraErrorAcknowledged() {
	}

	@Override
	public void onCancelled() {
		// The dialog closed without saving: the preview restarts and both buffers are dropped,
		// ready for a new shot.
		headless.photoPending = false;
		controlsFragment.restartPreview();
		headless.imageData = null;
		headless.thumbnailData = null;
	}

	@Override
	public void onArticlePhoto(boolean isArticleImage, boolean isModelImage) {
		// Cancelling the timeout first stops it from closing the activity mid-save.
		headless.cancelTimeout();
		headless.saveArticleImage(isArticleImage, isModelImage);
	}

	@Override
	public void onUserPhoto() {
		headless.cancelTimeout();
		headless.saveUserPhoto();
	}

	@Override
	public void onDocumentPhoto(String tableName, String description) {
		headless.cancelTimeout();
		headless.saveDocument(tableName, headless.referenceRowSyncKey, headless.referenceRowId, description);
	}

	@Override
	public void onBackPressed() {
		if (!headless.busy) {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onInteraction() {
		// Any interaction pushes the timeout back by restarting it.
		headless.startTimeout();
	}

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_camera);

        FragmentManager fm = getFragmentManager();

		// The retained fragment is looked up first and is created from the Intent's extras only on
		// a first launch.
		headless = (CameraHeadless) fm.findFragmentByTag("CameraHeadless");
		if (headless == null) {
			headless = new CameraHeadless();
			headless.setArguments(getIntent().getExtras());
			fm.beginTransaction().add(headless, "CameraHeadless").commit();
		}

		if (savedState == null) {
			controlsFragment = new CameraFragment();

			fm.beginTransaction().add(R.id.camera_fragment_container, controlsFragment).commit();			
		} else {
			controlsFragment = (CameraFragment) fm.findFragmentById(R.id.camera_fragment_container);
		}

        CameraPictureDialog dialog = (CameraPictureDialog) fm.findFragmentByTag("CameraPictureDialogFragment");
        
    	// The countdown is allowed only when no picture dialog is open, as after a rotation with
    	// the dialog showing.
    	controlsFragment.setTimerEnabled(dialog == null);
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		
		// Events that arrived while paused are replayed here: a finished capture shows its dialog,
		// a completed save finishes with its result, and an expired timeout finishes as cancelled.
		resumed = true;
		showPictureDialog();
		if (headless.documentSaved) {
			finishWithResult();
		} else if (headless.timedOut) {
			finishOnTimeout();
		}
	}

}
