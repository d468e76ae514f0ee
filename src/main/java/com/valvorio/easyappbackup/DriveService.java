/*
 * Wraps Google Drive client calls for the backup code: building an authorized client for a chosen
 * account, listing files that match a query, fetching one file's metadata, and creating a file
 * with or without content. No method passes an IOException to its caller; each call that hits one
 * returns null instead, so callers treat null as a failure. The class holds no fields, so any
 * instance can be used.
 */
package com.valvorio.easyappbackup;

import android.content.Context;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DriveService {

    /**
     * Requests pages of up to 900 files and sets the query only when it is not null. It returns as
     * soon as the files collected so far are not empty, so it hands back the first non-empty page;
     * only empty pages lead to a further request. An empty list means nothing matched, and null
     * means an IOException.
     */
    protected List<File> listDriveFiles(Drive service, String queryConditional) {
        List<File> result = new ArrayList<>();
        Drive.Files.List request = null;
        do {
            try {
                // Each page asks with the token that the page before it gave.
                request = service.files().list().setPageToken(request == null ? null : request.getPageToken());
                if (queryConditional!=null)
                    request.setQ(queryConditional);
                request.setPageSize(900);
                FileList files = request.execute();
                result.addAll(files.getFiles());
                // The next token is stored on the current request so that both the loop test and
                // the next iteration can read it.
                request.setPageToken(files.getNextPageToken());
                if(result!=null && result.size()>0)
                    return result;
            } catch (IOException e) {
                request.setPageToken(null);
                return null;
            }
        } while (request.getPageToken() != null &&
                request.getPageToken().length() > 0);

        return result;
    }

    /**
     * The "drive_root_url" setting, when set, points the client at another Drive server.
     */
    protected Drive buildDriveService(GoogleAccountCredential credential){
        // Preferences are read through the credential's context. When the setting is missing, the
        // root URL falls back to Drive.DEFAULT_ROOT_URL.
        return new Drive.Builder(
                com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(),
                new com.google.api.client.json.a.GsonFactory(), credential)
                .setRootUrl(BackupUtils.getDefaultPrefString(credential.getContext(), "drive_root_url",
                        Drive.DEFAULT_ROOT_URL)).build();
    }

    /**
     * Asks for the full Drive scope and selects the account by name. The name is not checked here.
     */
    protected GoogleAccountCredential getCredential(Context context, String cred_id) {
        ArrayList<String> scopes = new ArrayList<>();
        scopes.add("https://www.googleapis.com/auth/drive");
        GoogleAccountCredential credential=
                GoogleAccountCredential.usingOAuth2(context, scopes);
        credential.setSelectedAccountName(cred_id);
        return credential;
    }

    /**
     * Returns the file's metadata, or null if the request throws IOException.
     */
    protected com.google.api.services.drive.model.File getDriveFile(Drive service,
                                                                 String fileId) {
        com.google.api.services.drive.model.File df = null;
        try {
            df = service.files().get(fileId).execute();
        } catch (IOException e) {}
        return df;
    }

    /**
     * Builds metadata from the non-null arguments. When filePath is set, it uploads that local
     * file as content with the same MIME type; when filePath is null, it creates a metadata-only
     * file. A null or empty folderId leaves the parents unset, which puts the file in the Drive
     * root. Returns null on IOException.
     */
    protected com.google.api.services.drive.model.File createDriveFile(Drive service,
                                                                    String title,
                                                                    String description,
                                                                    String folderId,
                                                                    String mimeType,
                                                                    String filePath) {
        com.google.api.services.drive.model.File gFile = new com.google.api.services.drive.model.File();
        gFile.setName(title);
        if(description!=null)
            gFile.setDescription(description);
        if(mimeType!=null)
            gFile.setMimeType(mimeType);
        if(folderId!=null && folderId.length()>0) {
            gFile.setParents(Arrays.asList(folderId));
        }

        com.google.api.services.drive.model.File file = null;
        try{
            if(filePath!=null){
                java.io.File fileContent = new java.io.File(filePath);
                com.google.api.client.http.FileContent mediaContent =
                        new com.google.api.client.http.FileContent(mimeType, fileContent);
                file = service.files().create(gFile, mediaContent).execute();
            }
            else {
                file = service.files().create(gFile).execute();
            }
        } catch (IOException e) {}
        return file;
    }

}
