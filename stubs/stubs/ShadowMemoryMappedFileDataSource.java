package stubs;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the host's memory mapping in android.util.apk.MemoryMappedFileDataSource, which
 * wraps its mapping in java.nio.DirectByteBuffer, a constructor that the JDK doesn't allow: it
 * reads the same region of the file through a FileChannel, so the platform's own APK signature
 * parser can finish.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
    @RealObject
    private Object realSource;

    @Implementation
    protected void feedIntoDataDigester(
            @org.robolectric.annotation.ClassName("android.util.apk.DataDigester") Object digester,
            long offset, int size) throws IOException {
        FileDescriptor fd = ReflectionHelpers.getField(realSource, "mFd");
        long position = ReflectionHelpers.<Long>getField(realSource, "mFilePosition") + offset;
        ByteBuffer region = ByteBuffer.allocate(size);
        // The channel is not closed: that would close the parser's own descriptor.
        FileChannel channel = new FileInputStream(fd).getChannel();
        while (region.hasRemaining()) {
            if (channel.read(region, position + region.position()) < 0) {
                throw new IOException("Unexpected end of file");
            }
        }
        region.flip();
        ReflectionHelpers.callInstanceMethod(digester, "consume",
                ClassParameter.from(ByteBuffer.class, region));
    }
}
