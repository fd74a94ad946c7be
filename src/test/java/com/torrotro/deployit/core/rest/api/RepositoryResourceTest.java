/*
 * Exercises RepositoryResource from a Spring context built once for the class, with grants written
 * into PermissionHelper's static table when the class loads. Each test signs in as dev first. The
 * tests use distinct ids because the context and grants are shared, and creating an existing id
 * throws.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.core.*;
import com.torrotro.deployit.engine.api.dto.*;
import com.torrotro.deployit.plugin.udm.UdmTypes.*;
import com.torrotro.deployit.security.*;

import java.io.ByteArrayInputStream;
import java.security.*;
import java.util.*;

import org.junit.jupiter.api.*;
import org.springframework.context.annotation.*;
import org.springframework.security.authentication.*;
import org.springframework.security.core.context.*;

import static com.torrotro.deployit.security.permission.PermissionHelper.grant;
import static com.torrotro.deployit.security.permission.PlatformPermissions.*;
import static org.junit.jupiter.api.Assertions.*;

class RepositoryResourceTest {
    static RepositoryResource repo = new AnnotationConfigApplicationContext(ServerConfiguration.class).getBean(RepositoryResource.class);

    static {
        // dev may read and edit under both roots, while viewer may only read Infrastructure; this
        // is why viewer's delete fails at the end.
        grant("dev", "Infrastructure", READ, EDIT_REPO);
        grant("dev", "Applications", READ, EDIT_REPO);
        grant("viewer", "Infrastructure", READ);
    }

    @BeforeEach
    void signIn() {
        // Resets the role before each test, since a test may switch to viewer and the security
        // context lives on the thread.
        signIn("dev");
    }

    static void signIn(String role) {
        // The role string becomes the only authority, which PermissionHelper.roles then returns.
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("user", null, role));
    }

    static Host host(String id) {
        // Built through the repository so that defaults apply; address "a" fills the required
        // field and matches its hint.
        Host host = (Host) repo.construct(new Host().getType());
        host.setId(id);
        host.address = "a";
        return (Host) repo.create(id, host);
    }

    @Test
    void createsReadsAndSearches() {
        Host host = host("Infrastructure/h"), inner = host("Infrastructure/h/i");
        assertEquals(22, host.port);
        // Querying the Host type under the host's id lists only the child, not the parent itself.
        assertEquals(List.of(new ConfigurationItemId(inner.getId(), host.getType())), repo.query(host.getType(), null, host.getId(), null, null, null, 0, 0));
        assertEquals(host.getId(), repo.readByReferenceId(host.get$internalId() + "").getId());
        assertThrows(RuntimeException.class, () -> host(host.getId()));
        // This grant makes the host its own nearest secured id. dev has no role there, so the read
        // below returns nothing and readByReferenceId is refused. inner has no grant of its own,
        // so it is not reported secure.
        grant("admin", host.getId(), READ);
        assertTrue(repo.isSecure(host.getId()) && !repo.isSecure(inner.getId()));
        assertEquals(List.of(), repo.read(List.of(host.getId())));
        assertThrows(PermissionDeniedException.class, () -> repo.readByReferenceId(host.get$internalId() + ""));
    }

    @Test
    void uploadsArtifacts() throws Exception {
        byte[] data = "{{user}}".getBytes();
        // File here is UdmTypes.File, not java.io.File.
        File file = new File();
        file.setId("Applications/f");
        file = (File) repo.create(file.getId(), new ArtifactAndData(file, "a", new ByteArrayInputStream(data)));
        // The bytes are not a ZIP, so the scanner reads them as text and finds "user".
        assertEquals(Set.of("user"), file.placeholders);
        // The checksum is expected as the lowercase hex SHA-256 of the uploaded bytes.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)), file.checksum);
        assertArrayEquals(data, file.getFile().getInputStream().readAllBytes());
        Folder folder = new Folder();
        folder.setId("Applications/d");
        // The same non-archive bytes are refused for a Folder artifact.
        assertThrows(IllegalArgumentException.class, () -> repo.create(folder.getId(), new ArtifactAndData(folder, "a", new ByteArrayInputStream(data))));
    }

    @Test
    void updatesMovesAndDeletes() {
        Host host = host("Infrastructure/u");
        host("Infrastructure/u/inner");
        host.address = "a b";
        // An input-hint breach does not throw: update returns the CI with a validation message for
        // address.
        assertEquals("address", repo.update(host.getId(), host).get$validationMessages().get(0).propertyName());
        host.os = "unix";
        // Changing os, which is marked readonly, makes the update throw.
        assertThrows(IllegalArgumentException.class, () -> repo.update(host.getId(), host));
        repo.move(host.getId(), "Infrastructure/m");
        repo.copy("Infrastructure/m", "Infrastructure/c");
        repo.rename("Infrastructure/c", "r");
        // m is copied to c, c is renamed r, and then m is deleted. So m/inner is gone and r/inner
        // remains.
        repo.delete("Infrastructure/m");
        assertFalse(repo.exists("Infrastructure/m/inner") || !repo.exists("Infrastructure/r/inner"));
        // Moving a CI from the Infrastructure root to the Applications root is rejected.
        assertThrows(IllegalArgumentException.class, () -> repo.move("Infrastructure/r", "Applications/r"));
        signIn("viewer");
        // viewer holds only READ on Infrastructure, so the delete is refused.
        assertThrows(PermissionDeniedException.class, () -> repo.delete("Infrastructure/r"));
    }
}
