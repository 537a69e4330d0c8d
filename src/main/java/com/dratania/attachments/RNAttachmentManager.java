/*
 * Exposes attachment operations to JavaScript as a React Native module named RNAttachmentManager,
 * and every method settles the promise it is given. Attachments are addressed by filename.
 * DataManager maps a filename to its local path and also checks for, downloads, copies, uploads
 * and deletes files. PreviewManager opens documents and links, and CameraManager takes, picks and
 * rotates images. Preview and path lookup first download a file that is missing and then act in
 * the download callback. Picking from the gallery first asks for storage permission whenever
 * DataManager reports that it should.
 */
package com.dratania.attachments;

import android.net.Uri;
import android.os.Environment;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.dratania.data.DataManager;
import com.dratania.data.DownloadTaskActions;
import com.dratania.data.StoragePermissionActions;
import com.dratania.utils.PromiseResults;
import com.dratania.utils.DrataniaLogger;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class RNAttachmentManager extends ReactContextBaseJavaModule {
    private DataManager dataManager;
    private PreviewManager previewManager;
    private CameraManager cameraManager;

    /**
     * Each helper is created once per module instance on the same React context and is shared by
     * all calls.
     */
    RNAttachmentManager(ReactApplicationContext reactContext) {
        super(reactContext);
        dataManager = new DataManager(reactContext);
        previewManager = new PreviewManager(reactContext);
        cameraManager = new CameraManager(reactContext);
    }

    @Override
    public String getName() {
        return "RNAttachmentManager";
    }

    @ReactMethod
    public void previewDocumentWithFilename(final String filename, final String baseURL, final String url, final Promise promise) {
        DrataniaLogger.INSTANCE.debug("previewDocumentWithFilename");
        // The path is computed before the existence check, so the same path is previewed whether
        // the file was already local or has just been downloaded.
        String fullPath = this.dataManager.urlForAttachmentFilename(filename);
        if (!this.dataManager.dataExistsForFilename(filename)) {
            // The promise is settled only inside these callbacks, so JavaScript waits until the
            // download finishes or fails; the failure message comes from DataManager.
            this.dataManager.downloadDataForFilename(filename, url, new DownloadTaskActions() {
                @Override
                public void onSuccess() {
                    previewManager.previewDocument(fullPath, promise);
                }

                @Override
                public void onError() {
                    promise.reject(PromiseResults.Reject.getCode(), dataManager.getDownloadErrorMessage());
                }
            });
        } else {
            this.previewManager.previewDocument(fullPath, promise);
        }
    }

    @ReactMethod
    public void openLinkAttachmentForUrl(String url, Promise promise) {
        previewManager.openLink(url, promise);
    }

    @ReactMethod
    public void getFilenamePath(final String filename, final String url, final Promise promise) {
        DrataniaLogger.INSTANCE.debug("getFilenamePath " + filename + " " + url);
        // Resolves with the local path right away when the file exists, or after a successful
        // download; the file contents are never read.
        final String filePath = dataManager.urlForAttachmentFilename(filename);
        if (!dataManager.dataExistsForFilename(filename)) {
            dataManager.downloadDataForFilename(filename, url, new DownloadTaskActions() {
                @Override
                public void onSuccess() {
                    promise.resolve(filePath);
                }

                @Override
                public void onError() {
                    promise.reject(PromiseResults.Reject.getCode(), dataManager.getDownloadErrorMessage());
                }
            });
        } else {
            promise.resolve(filePath);
        }
    }

    @ReactMethod
    public void takePicture(final String filename, final Promise promise) {
        // The camera writes to the attachment's local path. On success a copy is also placed in
        // the shared Pictures directory under the same name, for example Pictures/photo.jpg for
        // the filename photo.jpg.
        final String filepath = this.dataManager.urlForAttachmentFilename(filename);
        this.cameraManager.takePicture(filepath, new CameraManagerActions() {
            @Override
            public void successWithFileUri(@NotNull Uri uri) {
                File source = new File(filepath);
                String targetFolderBasePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();

                String targetFolderPath = targetFolderBasePath + "/" + filename;
                File target = new File(targetFolderPath);
                // A failed copy to Pictures is only logged, and the promise still resolves.
                try {
                    dataManager.copy(source, target);
                    DrataniaLogger.INSTANCE.debug("Successfully copied image to " + targetFolderBasePath);
                } catch (Exception e) {
                    DrataniaLogger.INSTANCE.error("Some error while copying to external folder " + e.getLocalizedMessage());
                }

                promise.resolve(PromiseResults.Resolve.getCode());
            }

            @Override
            public void didFailWithError(@NotNull String errorCode, @NotNull String errorMessage) {
                promise.reject(errorCode, errorMessage);
            }
        });
    }

    @ReactMethod
    public void rotatePicture(final String filename, final Promise promise) {
        // Any exception from the path lookup or the rotation becomes a rejection that carries the
        // exception's localized message.
        try {
            String filepath = this.dataManager.urlForAttachmentFilename(filename);
            this.cameraManager.rotateImage(filepath);

            promise.resolve(PromiseResults.Resolve.getCode());
        } catch (Exception e) {
            DrataniaLogger.INSTANCE.error("An error occurred while rotating picture");
            DrataniaLogger.INSTANCE.error(e.getMessage());
            promise.reject(PromiseResults.Reject.getCode(), e.getLocalizedMessage());
        }
    }

    @ReactMethod
    public void openCameraRoll(final String filename, final Promise promise) {
        // The picked image is copied to this local path. Both callback objects are built first so
        // that the permission route and the direct route share the same actions.
        final String filepath = this.dataManager.urlForAttachmentFilename(filename);

        final CameraManagerActions actions = new CameraManagerActions() {
            @Override
            public void successWithFileUri(@NotNull Uri uri) {
                DrataniaLogger.INSTANCE.debug("RNAttachmentManager successWithFileUri callback");
                try {
                    // The gallery URI is turned into a file path through the current activity
                    // before the copy; a failure in either step rejects the promise.
                    String absPath = dataManager.getRealPathFromUri(getCurrentActivity(), uri);
                    File source = new File(absPath);
                    File target = new File(filepath);
                    dataManager.copy(source, target);
                    DrataniaLogger.INSTANCE.debug("Did copy file to App storage");

                    promise.resolve(PromiseResults.Resolve.getCode());
                } catch(Exception e) {
                    DrataniaLogger.INSTANCE.error(e.getMessage());
                    promise.reject(PromiseResults.Reject.getCode(), e.getLocalizedMessage());
                }
            }

            @Override
            public void didFailWithError(@NotNull String errorCode, @NotNull String errorMessage) {
                promise.reject(errorCode, errorMessage);
            }
        };

        StoragePermissionActions permissionActions = new StoragePermissionActions() {
            @Override
            public void didAskedPermission(boolean isGranted) {
                DrataniaLogger.INSTANCE.debug("StoragePermissionActions didAskedPermission");
                // When permission is denied, the promise is rejected with the AccessDenied code
                // and the picker never opens.
                if (!isGranted) {
                    DrataniaLogger.INSTANCE.debug("permission IS NOT granted");
                    promise.reject(AttachmentManagerErrorCodes.AccessDenied.getCode(), "Access denied from User");
                    return;
                }

                cameraManager.pickImage(actions);
            }
        };

        // askPermission hands the picker over to the permission callback, and the return stops the
        // picker from also opening directly below.
        if (this.dataManager.shouldAskPermission()) {
            this.dataManager.askPermission(permissionActions);
            return;
        }

        this.cameraManager.pickImage(actions);
    }

    @ReactMethod
    public void uploadAttachmentFilename(final String uploadURL, final String contentType, final String filename, final Promise promise) {
        DrataniaLogger.INSTANCE.debug("uploadAttachmentFilename");
        // The upload result reaches JavaScript only through these callbacks; a failure rejects
        // with the generic Reject code and the message that was passed in.
        dataManager.uploadFilename(filename, uploadURL, contentType, new DataManager.DataManagerUploadActions() {
            @Override
            public void didUploadWithSuccess() {
                promise.resolve(PromiseResults.Resolve.getCode());
            }

            @Override
            public void failedToUploadWithError(@NotNull String error) {
                promise.reject(PromiseResults.Reject.getCode(), error);
            }
        });
    }

    @ReactMethod
    public void deleteLocalFilename(String filename, Promise promise) {
        // Resolves as soon as the delete call returns; the promise carries no result from the
        // delete.
        this.dataManager.deleteLocalFileWithFilename(filename);
        promise.resolve(PromiseResults.Resolve.getCode());
    }
}
