/*
 * Runs the repository end to end: builds the Spring context from ServerConfiguration, signs in a
 * test user holding the deployer authority, and passes READ and EDIT_REPO on Infrastructure to
 * grant for that authority. It then creates a host and lists the entities of its type there.
 * Sign-in and grant come first so they are in place when the repository is used.
 */
import com.torrotro.deployit.core.*;
import com.torrotro.deployit.core.rest.api.*;
import com.torrotro.deployit.plugin.udm.UdmTypes.*;

import org.springframework.context.annotation.*;
import org.springframework.security.authentication.*;
import org.springframework.security.core.context.*;

import static com.torrotro.deployit.security.permission.PermissionHelper.grant;
import static com.torrotro.deployit.security.permission.PlatformPermissions.*;

// Plays the host server's part.
public class RepositoryExample {
    public static void main(String[] args) {
        RepositoryResource repository = new AnnotationConfigApplicationContext(ServerConfiguration.class).getBean(RepositoryResource.class);
        // The token carries no credentials; deployer is the authority that the grant below names.
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("admin", null, "deployer"));
        grant("deployer", "Infrastructure", READ, EDIT_REPO);
        Host host = new Host();
        host.setId("Infrastructure/web1");
        host.address = "web1.example.com";
        host = (Host) repository.create(host.getId(), host);
        System.out.println(host.getId() + " " + host.address + ":" + host.port);
        System.out.println(repository.query(host.getType(), "Infrastructure", null, null, null, null, 0, 0));
    }
}
