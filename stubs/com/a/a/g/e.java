// Stand-in for the image loader library's request listener (com.a.a.g.e), served by no registry under this name.
// Each call returns true when it has handled the result itself, so the target is left alone.
package com.a.a.g;

import com.a.a.c.a_2;
import com.a.a.c.b.o;
import com.a.a.g.a.h;

public interface e<R> {
    boolean a(o e, Object model, h<R> target, boolean isFirstResource);

    boolean a(R resource, Object model, h<R> target, a_2 dataSource, boolean isFirstResource);
}
