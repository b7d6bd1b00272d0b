/*
 * Stand-in for the host's system calls behind android.system.Os, where Robolectric leaves them out:
 * its rename, chmod and kill do nothing and its lstat makes up modes and follows links. Here they are
 * done for real on this machine (java.nio, and the kill command). Listed in robolectric.properties.
 */
package com.sellatia.agent.stubs;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxOs extends ShadowLinux {

  @Implementation
  protected void rename(String oldPath, String newPath) throws ErrnoException {
    try {
      Files.move(Paths.get(oldPath), Paths.get(newPath),
          StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException e) {
      // Failures give only ENOENT or EIO here, not the specific errno the real call reports, such
      // as EXDEV or EACCES.
      throw errno("rename", e);
    }
  }

  @Implementation
  protected void chmod(String path, int mode) throws ErrnoException {
    Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
    // Setuid, setgid and sticky bits in mode are dropped here, unlike chmod(2), which applies
    // them.
    for (PosixFilePermission permission : PosixFilePermission.values()) {
      // OWNER_READ .. OTHERS_EXECUTE are the bits 0400 .. 0001 in that order.
      if ((mode & (0400 >> permission.ordinal())) != 0) permissions.add(permission);
    }
    try {
      Files.setPosixFilePermissions(Paths.get(path), permissions);
    } catch (IOException e) {
      throw errno("chmod", e);
    }
  }

  @Implementation
  protected void kill(int pid, int signal) throws ErrnoException {
    try {
      Process kill = new ProcessBuilder("kill", "-" + signal, String.valueOf(pid)).redirectErrorStream(true).start();
      kill.getInputStream().readAllBytes();
      if (kill.waitFor() != 0) throw new ErrnoException("kill", OsConstants.ESRCH);
    } catch (IOException | InterruptedException e) {
      throw new ErrnoException("kill", OsConstants.EIO);
    }
  }

  @Override
  @Implementation
  protected StructStat lstat(String path) throws ErrnoException {
    try {
      Map<String, Object> a = Files.readAttributes(Paths.get(path), "unix:*", LinkOption.NOFOLLOW_LINKS);
      // blksize is fixed at 4096 and blocks is the size over 512 rounded up, where lstat(2)
      // reports the file system's block size and the blocks actually allocated.
      return new StructStat(((Number) a.get("dev")).longValue(), ((Number) a.get("ino")).longValue(),
          (Integer) a.get("mode"), ((Number) a.get("nlink")).longValue(), (Integer) a.get("uid"),
          (Integer) a.get("gid"), ((Number) a.get("rdev")).longValue(), (Long) a.get("size"),
          seconds(a.get("lastAccessTime")), seconds(a.get("lastModifiedTime")),
          seconds(a.get("ctime")), 4096, ((Long) a.get("size") + 511) / 512);
    } catch (IOException e) {
      throw errno("lstat", e);
    }
  }

  private static long seconds(Object time) {
    return ((FileTime) time).toMillis() / 1000;
  }

  private static ErrnoException errno(String call, IOException e) {
    return new ErrnoException(call, e instanceof NoSuchFileException ? OsConstants.ENOENT : OsConstants.EIO);
  }
}
