// Stand-in for the download library's task listener (b.d.b.c.a_2, shortened name), registered on
// a task under its tag; called on the main looper. a = onStart, e = onProgress, b = onFinish,
// c = onError, d = onRemove.
package b.d.b.c;

import b.d.a.j.Progress;

import java.io.File;

public abstract class a_2 {

    public final Object tag;

    public a_2(Object tag) {
        this.tag = tag;
    }

    public abstract void a(Progress progress);

    public abstract void e(Progress progress);

    public abstract void b(File file, Progress progress);

    public abstract void c(Progress progress);

    public abstract void d(Progress progress);
}
