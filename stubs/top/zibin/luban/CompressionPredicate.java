// Stand-in for Luban (top.zibin:Luban), which Maven Central does not serve: only the members this app calls.
package top.zibin.luban;

/** Says whether the file at a path is to be compressed. */
public interface CompressionPredicate {
    boolean apply(String path);
}
