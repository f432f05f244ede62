// Stand-in for a ShareSDK share platform (cn.sharesdk.framework.Platform): a plain stand-in. There is no
// social network to post to here: share() answers on its own thread, onComplete when the picture to share
// is a readable file, else onError.
package cn.sharesdk.framework;

import java.io.File;
import java.io.FileNotFoundException;

public class Platform {

    private final String name;
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void share(final ShareParams params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PlatformActionListener l = listener;
                if (l == null) {
                    return;
                }
                String path = params.getImagePath();
                if (path != null && new File(path).canRead()) {
                    l.onComplete(Platform.this);
                } else {
                    l.onError(Platform.this, new FileNotFoundException(path));
                }
            }
        }, "sharesdk-" + name).start();
    }

    public static class ShareParams {
        private String imagePath;

        public String getImagePath() {
            return imagePath;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }
    }
}
