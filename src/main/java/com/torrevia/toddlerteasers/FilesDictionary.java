package com.torrevia.toddlerteasers;

import java.util.concurrent.ConcurrentHashMap;

// Download progress (0..1) by file name, written by the download threads and read by the engine.
public class FilesDictionary
{
    private final ConcurrentHashMap<String, Float> files = new ConcurrentHashMap<String, Float>();

    public void set(String fileName, Float progress)
    {
        files.put(fileName, progress);
    }

    public Float get(String fileName)
    {
        return files.get(fileName);
    }

    public boolean containsKey(String fileName)
    {
        return files.containsKey(fileName);
    }

    public void remove(String fileName)
    {
        files.remove(fileName);
    }
}
