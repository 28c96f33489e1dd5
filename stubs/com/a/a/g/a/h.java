// Stand-in for the image loader library's target (com.a.a.g.a.h), served by no registry under this name.
package com.a.a.g.a;

public interface h<R> {
    void a(R resource);
}
