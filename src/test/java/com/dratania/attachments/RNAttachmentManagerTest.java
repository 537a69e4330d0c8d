/*
 * Exercises RNAttachmentManager's promise-based methods inside a running React Native app. Each
 * test gets a new app, a module taken from it, and an HttpServer on a free local port that logs
 * every request, serves one PDF and accepts PUT uploads under /upload/. Files live in the
 * activity's task_attachments folder, which the module reaches through a FileProvider whose root
 * cache is cleared first. Other apps, permissions and activity results are played by Robolectric
 * shadows and DeviceApps, and each promise is a RecordingPromise, read either at once or after
 * await when the work runs on another thread.
 */
package com.dratania.attachments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.dratania.DeviceApps;
import com.dratania.RecordingPromise;
import com.dratania.RunningApp;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RNAttachmentManagerTest {
    /**
     * The same bytes are checked after each download, copy and upload, and are written as photo
     * and picked image content too.
     */
    private static final byte[] REPORT = "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8);

    private final RunningApp app = new RunningApp();
    private final RNAttachmentManager attachments = app.module("RNAttachmentManager");
    /**
     * stored writes straight into this folder, so a file there counts as already downloaded.
     */
    private final File folder = new File(app.activity.getFilesDir(), "task_attachments");
    /**
     * Each entry is the method and path, such as "GET /files/report.pdf"; query strings are not
     * logged.
     */
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private byte[] uploaded;
    private String uploadedType;

    /** Robolectric gives each test new folders, while FileProvider keeps the roots it first read. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // sCache is static, so without clearing it a later test would get roots pointing into an
        // earlier test's folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** The app's file server: serves /files/report.pdf and takes uploads under /upload/. */
    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; url reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            if (exchange.getRequestMethod().equals("PUT")) {
                uploaded = exchange.getRequestBody().readAllBytes();
                uploadedType = exchange.getRequestHeaders().getFirst("Content-Type");
                // A PUT outside /upload/ gets 403, so uploads to other paths fail; -1 means the
                // reply has no body.
                exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/upload/") ? 200 : 403, -1);
            } else if (exchange.getRequestURI().getPath().equals("/files/report.pdf")) {
                exchange.sendResponseHeaders(200, REPORT.length);
                exchange.getResponseBody().write(REPORT);
            } else {
                // Every other GET, such as /files/missing.pdf, gets 404.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private File stored(String filename, byte[] content) throws IOException {
        File file = new File(folder, filename);
        Files.write(file.toPath(), content);
        return file;
    }

    @Test
    public void getFilenamePathDownloadsAMissingFileOnceAndRejectsAFailedDownload() throws Exception {
        RecordingPromise first = new RecordingPromise();
        attachments.getFilenamePath("report.pdf", url("/files/report.pdf"), first);
        // await is needed because the download finishes on another thread.
        String path = (String) first.await().value;
        assertArrayEquals(REPORT, Files.readAllBytes(new File(path).toPath()));

        RecordingPromise cached = new RecordingPromise();
        // This call is read without await and must resolve at once with the same path, and
        // requests still holds only the first GET.
        attachments.getFilenamePath("report.pdf", url("/files/report.pdf"), cached);
        assertEquals(path, cached.value);
        assertEquals(1, requests.size());

        RecordingPromise failed = new RecordingPromise();
        attachments.getFilenamePath("missing.pdf", url("/files/missing.pdf"), failed);
        // A 404 download rejects with code "-1".
        assertEquals("-1", failed.await().code);
        assertEquals("Error while downloading file.", failed.message);

        // A filename that would leave the folder is refused by throwing, not by rejecting the
        // promise.
        assertThrows(IllegalArgumentException.class, () -> attachments.getFilenamePath("../x", url("/x"), new RecordingPromise()));
    }

    @Test
    public void previewDownloadsThenOpensAViewerThroughTheFileProvider() throws Exception {
        // The extension has to map to a MIME type so the viewer intent can carry application/pdf
        // and match the filter below.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        IntentFilter viewer = new IntentFilter(Intent.ACTION_VIEW, "application/pdf");
        viewer.addCategory(Intent.CATEGORY_DEFAULT);
        DeviceApps.install("org.example.viewer", viewer);

        RecordingPromise promise = new RecordingPromise();
        // The arguments are the filename, a base URL and the URL to download from when the file is
        // not yet stored.
        attachments.previewDocumentWithFilename("report.pdf", url("/"), url("/files/report.pdf"), promise);

        assertEquals("1", promise.await().value);
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        // The viewer gets a content URI from the app's FileProvider authority and the
        // task_attachments path, not a file path.
        assertEquals(Uri.parse("content://app.dratania.prod.android.react.provider/task_attachments/report.pdf"), started.getData());
        assertEquals("application/pdf", started.getType());
        assertTrue(new File(folder, "report.pdf").exists());
    }

    @Test
    public void previewWithoutAViewerToastsAndRejects() throws Exception {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        // With the file already stored there is no download, so the promise can be read without
        // await.
        stored("report.pdf", REPORT);

        RecordingPromise promise = new RecordingPromise();
        attachments.previewDocumentWithFilename("report.pdf", url("/"), url("/files/report.pdf"), promise);

        assertEquals("-1", promise.code);
        // Besides rejecting, the module shows the not-supported string resource as a toast.
        assertEquals(app.activity.getString(com.dratania.R.string.preview_mimetype_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openLinkResolvesWhenAnAppHandlesItAndRejectsOtherwise() {
        RecordingPromise unhandled = new RecordingPromise();
        attachments.openLinkAttachmentForUrl("https://docs.example/page", unhandled);
        // With no app to handle the link, the call rejects synchronously with "-1".
        assertEquals("-1", unhandled.code);

        DeviceApps.installBrowser();
        RecordingPromise opened = new RecordingPromise();
        attachments.openLinkAttachmentForUrl("https://docs.example/page", opened);
        assertEquals("1", opened.value);
        assertEquals(Uri.parse("https://docs.example/page"), shadowOf(app.activity).getNextStartedActivity().getData());
    }

    @Test
    public void takePictureCopiesThePhotoToPicturesAndRejectsCancelAndNoCamera() throws Exception {
        PackageManager packageManager = app.activity.getPackageManager();
        // The camera feature is present but no app handles the capture intent yet, so the first
        // call rejects with A_NOTAVAIL.
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        RecordingPromise noCameraApp = new RecordingPromise();
        attachments.takePicture("photo0.jpg", noCameraApp);
        assertEquals("A_NOTAVAIL", noCameraApp.code);

        IntentFilter camera = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.addCategory(Intent.CATEGORY_DEFAULT);
        DeviceApps.install("org.example.camera", camera);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The public Pictures folder is created here so the copy of the taken photo has somewhere
        // to go.
        pictures.mkdirs();

        RecordingPromise taken = new RecordingPromise();
        attachments.takePicture("photo.jpg", taken);
        ShadowActivity.IntentForResult capture = shadowOf(app.activity).getNextStartedActivityForResult();
        // The camera is told to write into task_attachments through the FileProvider, under the
        // filename given.
        assertEquals(Uri.parse("content://app.dratania.prod.android.react.provider/task_attachments/photo.jpg"),
                capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        stored("photo.jpg", REPORT); // the camera app writes the photo
        // Only after RESULT_OK does the module copy the file from task_attachments to Pictures and
        // resolve "1".
        shadowOf(app.activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals("1", taken.value);
        assertArrayEquals(REPORT, Files.readAllBytes(new File(pictures, "photo.jpg").toPath()));

        RecordingPromise cancelled = new RecordingPromise();
        attachments.takePicture("photo2.jpg", cancelled);
        // A cancelled capture rejects with A_CANCELED rather than resolving.
        shadowOf(app.activity).receiveResult(shadowOf(app.activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("A_CANCELED", cancelled.code);

        // With the feature switched off, the call rejects with A_NOTAVAIL even though a camera app
        // is installed.
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        RecordingPromise noCamera = new RecordingPromise();
        attachments.takePicture("photo3.jpg", noCamera);
        assertEquals("A_NOTAVAIL", noCamera.code);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rotatePictureTurnsAnImageByItsExifOrientationOnly() throws Exception {
        // Both images are 40 wide and 20 high; only the first carries an orientation tag.
        File turned = jpeg("turned.jpg", ExifInterface.ORIENTATION_ROTATE_90);
        File upright = jpeg("upright.jpg", ExifInterface.ORIENTATION_UNDEFINED);
        byte[] uprightBytes = Files.readAllBytes(upright.toPath());

        RecordingPromise promise = new RecordingPromise();
        attachments.rotatePicture("turned.jpg", promise);
        // This promise is dropped; the file's unchanged bytes are what is checked.
        attachments.rotatePicture("upright.jpg", new RecordingPromise());

        assertEquals("1", promise.value);
        Bitmap rotated = BitmapFactory.decodeFile(turned.getPath());
        assertEquals(20, rotated.getWidth());
        // A quarter turn of the 40 by 20 image gives 20 by 40.
        assertEquals(40, rotated.getHeight());
        // With no orientation tag the file is left exactly as it was.
        assertArrayEquals(uprightBytes, Files.readAllBytes(upright.toPath()));
    }

    private File jpeg(String filename, int orientation) throws IOException {
        File file = new File(folder, filename);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // UNDEFINED means no tag is written at all, rather than a tag with value 0.
        if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return file;
    }

    /** The device's media store: it knows one image, at a path on disk. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static because Robolectric builds the provider itself; the test sets the path before any
         * query.
         */
        static File image;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query gets the same single row with only the DATA column, whatever URI,
            // projection or selection is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {image.getPath()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void openCameraRollAsksPermissionThenCopiesThePickedImage() throws Exception {
        // The picked image sits outside task_attachments, so finding it under picked.jpg proves a
        // copy was made.
        MediaProvider.image = File.createTempFile("picked", ".jpg");
        Files.write(MediaProvider.image.toPath(), REPORT);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);

        RecordingPromise picked = new RecordingPromise();
        attachments.openCameraRoll("picked.jpg", picked);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        Intent picker = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        // The gallery is offered through a chooser rather than a direct picker intent.
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals("1", picked.value);
        assertArrayEquals(REPORT, Files.readAllBytes(new File(folder, "picked.jpg").toPath()));

        // The permission is granted now, so the picker opens at once.
        RecordingPromise noData = new RecordingPromise();
        attachments.openCameraRoll("none.jpg", noData);
        // A RESULT_OK intent with no data URI rejects with A_NODATA.
        shadowOf(app.activity).receiveResult(shadowOf(app.activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertEquals("A_NODATA", noData.code);
    }

    @Test
    public void openCameraRollRejectsWhenPermissionIsDenied() {
        RecordingPromise denied = new RecordingPromise();
        attachments.openCameraRoll("denied.jpg", denied);
        answerPermission(PackageManager.PERMISSION_DENIED);
        // A denied permission rejects without any picker being opened.
        assertEquals("A_DENIED", denied.code);
    }

    /** Does the system's part: the user's answer is kept, and handed to the activity. */
    private void answerPermission(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        // The module must ask for READ_EXTERNAL_STORAGE first of the requested permissions.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Only a grant is recorded with the application, so later permission checks in the
            // same test see it.
            shadowOf(app.activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // The answer goes to the activity, which hands it on to the module waiting on this request
        // code.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
    }

    @Test
    public void uploadPutsTheStoredFileAndRejectsAnErrorStatusOrAGoneServer() throws Exception {
        stored("report.pdf", REPORT);

        RecordingPromise promise = new RecordingPromise();
        // The arguments are the upload URL, the Content-Type header to send and the stored file to
        // send.
        attachments.uploadAttachmentFilename(url("/upload/report.pdf"), "application/pdf", "report.pdf", promise);
        assertEquals("1", promise.await().value);
        // Index 0 is the PUT, because nothing else has reached the server in this test.
        assertEquals("PUT /upload/report.pdf", requests.get(0));
        assertArrayEquals(REPORT, uploaded);
        assertEquals("application/pdf", uploadedType);

        RecordingPromise refused = new RecordingPromise();
        attachments.uploadAttachmentFilename(url("/elsewhere/report.pdf"), "application/pdf", "report.pdf", refused);
        // The server's 403 for a path outside /upload/ rejects with "-1".
        assertEquals("-1", refused.await().code);

        // The URL is built before the stop, since url reads the port from the running server.
        String gone = url("/upload/report.pdf");
        server.stop(0);
        RecordingPromise failed = new RecordingPromise();
        attachments.uploadAttachmentFilename(gone, "application/pdf", "report.pdf", failed);
        assertEquals("-1", failed.await().code);
        // A connection failure still rejects with "-1", now with the exception's message.
        assertNotNull(failed.message);
    }

    @Test
    public void deleteLocalFilenameRemovesTheStoredFile() throws Exception {
        File file = stored("report.pdf", REPORT);
        RecordingPromise promise = new RecordingPromise();

        attachments.deleteLocalFilename("report.pdf", promise);

        assertFalse(file.exists());
        // The deletion resolves synchronously, so the value is read without await.
        assertEquals("1", promise.value);
    }
}
