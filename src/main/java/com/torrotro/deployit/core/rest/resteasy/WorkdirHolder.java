/*
 * Around-advice that gives every call of a @Workdir method a fresh working directory, reachable
 * from the same thread through get while the call runs.
 */
package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.repository.*;

import org.aspectj.lang.*;
import org.aspectj.lang.annotation.*;
import org.springframework.stereotype.*;

@Aspect
@Component
public class WorkdirHolder {
    /**
     * Thread-local, so concurrent calls each see only their own directory; get returns null
     * outside an advised call.
     */
    private static final ThreadLocal<WorkDir> current = new ThreadLocal<>();

    public static WorkDir get() {
        return current.get();
    }

    @Around("@annotation(workdir)")
    public Object withWorkDir(ProceedingJoinPoint call, Workdir workdir) throws Throwable {
        WorkDir workDir = new WorkDir(workdir.prefix());
        current.set(workDir);
        try {
            return call.proceed();
        } finally {
            // Cleared before the directory is deleted, and run even when the call throws.
            current.remove();
            workDir.delete();
        }
    }
}
