/*
 * Mirrors a directory tree into a target directory during Files.walkFileTree, mapping each visited
 * path to the same relative path under the target and skipping one excluded subtree.
 */
package com.meltalor.bootstrap;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

final class CopyVisitor extends SimpleFileVisitor<Path> {

    private Path source;
    private Path target;
    private CopyOption[] options;
    private Path excludeDir;


    public CopyVisitor(Path source, Path target, Path excludeDir, CopyOption... options) {
      this.source = source;
      this.target = target;
      this.excludeDir = excludeDir;
      this.options = options;
    }


    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        // Path.equals compares exact paths, so excludeDir must be in the same form as the walked
        // paths to match.
        if(dir.equals(excludeDir)) {
          return FileVisitResult.SKIP_SUBTREE;
        }

        Path newdir = target.resolve(source.relativize(dir));
        // Copying a directory only creates it, without its entries; if the target already exists
        // with contents, REPLACE_EXISTING raises DirectoryNotEmptyException, which is ignored so
        // the existing directory is reused.
        try {
            Files.copy(dir, newdir, options);
        } catch(DirectoryNotEmptyException  e) { }
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
        throws IOException
    {
        Path newfile = target.resolve(source.relativize(file));
        // A failed file copy is only reported, and the walk goes on with the remaining entries.
        try {
            Files.copy(file, newfile, options);
        } catch(IOException ex) {
            System.err.println(String.format("Unable to copy file: %s -> %s", file, newfile));
            ex.printStackTrace();
        }
        return FileVisitResult.CONTINUE;
    }
}
