/*
 * Exposes the upload file buffer size from deploy.client.upload-file-buffer-size, falling back to
 * 65536 when the property is unset.
 */
package ai.digital.configuration.central.deploy;

import org.springframework.beans.factory.annotation.*;
import org.springframework.stereotype.*;

@Component
public class ClientProperties {
    @Value("${deploy.client.upload-file-buffer-size:65536}")
    private int uploadFileBufferSize;

    public int uploadFileBufferSize() {
        return uploadFileBufferSize;
    }
}
