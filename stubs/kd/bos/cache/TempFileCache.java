/* Stand-in for the platform's temporary file cache: files are written to the files folder of this machine (ImportExport) and served under the web context. */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import kd.bos.stub.ImportExport;
import kd.bos.url.UrlService;

public class TempFileCache {

    /** Keeps the file (for the given seconds, which the stand-in does not count) and answers its download URL. */
    public synchronized String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            Path folder = ImportExport.folder();
            String id = UUID.randomUUID().toString();
            Files.createDirectory(folder.resolve(id));
            Files.copy(in, folder.resolve(id).resolve(name));
            return UrlService.getDomainContextUrl() + "/tempfile/download.do?id=" + id + "&name=" + name;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The content of a file kept under its download URL. */
    public InputStream getInputStream(String url) throws IOException {
        String query = url.substring(url.indexOf("?id=") + 4);
        return Files.newInputStream(ImportExport.folder().resolve(query.substring(0, query.indexOf("&name="))).resolve(query.substring(query.indexOf("&name=") + 6)));
    }
}
