/*
 * Stand-in for the platform's attachment panel: files a run uploads go to its upload listeners,
 * then are kept as attachments of the form's record (rows of bos_attachment in the store). A file
 * given as "sheets" (name -> rows) is the user's workbook: written as a real xlsx, kept in the
 * temporary file cache, and uploaded under its download URL.
 */
package kd.bos.form.control;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.stub.ImportExport;

public class AttachmentPanel extends Control {

    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** What the client posts when a user uploads files: [{"name": ..}]. */
    @SuppressWarnings("unchecked")
    public void upload(List<Map<String, Object>> files) {
        for (Map<String, Object> file : files) {
            if (file.get("sheets") != null) {
                Path xlsx = ImportExport.writeXlsx("upload", (Map<String, List<List<Object>>>) file.remove("sheets"));
                try (InputStream in = Files.newInputStream(xlsx)) {
                    file.put("size", Files.size(xlsx));
                    file.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl((String) file.get("name"), in, 5000));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        UploadEvent event = new UploadEvent(this, files.stream().map(LinkedHashMap::new).toArray());
        uploadListeners.forEach(l -> l.upload(event));
        List<Map<String, Object>> urls = new ArrayList<>();
        for (Object url : event.getUrls()) {
            urls.add((Map<String, Object>) url);
        }
        AttachmentServiceHelper.upload(view.getEntityId(), view.getModel().getDataEntity().getPkValue(), key, urls);
        client("uploaded " + event.getUrls().length);
    }
}
