// Stand-in for the image loader library's data source enum (com.a.a.c.a_2), served by no registry under this name.
package com.a.a.c;

public enum a_2 {
    LOCAL, REMOTE, MEMORY_CACHE
}
