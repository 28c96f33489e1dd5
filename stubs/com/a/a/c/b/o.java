// Stand-in for the image loader library's load failure (com.a.a.c.b.o), served by no registry under this name.
package com.a.a.c.b;

public class o extends Exception {
    public o(String message, Throwable cause) {
        super(message, cause);
    }
}
