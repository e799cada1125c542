package com.dordanor.Content;

import java.io.File;

/**
 * A photo that is a plain file outside any album (a collage, a frame from a video, ...), so it can
 * be shared and saved like an album photo. All its files are the file itself, and it has no
 * metadata.
 */
public class LocalQuad extends AnnotatedQuad
{
    private final String mFilePath;

    public LocalQuad(String filePath)
    {
        mFilePath = filePath;
    }

    @Override
    public File getShotFile()
    {
        return new File(mFilePath);
    }

    @Override
    public String getShotThumbFile()
    {
        return mFilePath;
    }

    @Override
    public String getExtractedFile()
    {
        return mFilePath;
    }

    @Override
    public String getExtractedThumbFile()
    {
        return mFilePath;
    }

    @Override
    public String getExtractedThumb2File()
    {
        return mFilePath;
    }
}
