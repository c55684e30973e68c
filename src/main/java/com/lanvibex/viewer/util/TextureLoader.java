package com.lanvibex.viewer.util;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

public class TextureLoader {
   /**
    * Loads a cube map texture from the provided Bitmaps (or null), with linear
    * filtering. Will log and return 0 if the cube map cannot be created.
    * 
    * @return The ID of the new cube map texture, or 0 if it cannot be created.
    */
   public static int loadCubeMap(Bitmap[] faces)
   {
       final int[] textureObjectIds = new int[1];
       GLES20.glGenTextures(1, textureObjectIds, 0);
       
       // GL never hands out 0 as a texture name, so 0 can safely mark failure.
       if (textureObjectIds[0] == 0)
       {
           Log.w("TextureHelper", "Could not generate a new OpenGL texture object.");
           return 0;
       }

       GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, textureObjectIds[0]);

       // Linear filtering without mipmaps keeps the cube map complete, since only level 0 is
       // uploaded.
       GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
       GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

       // Slot indices follow SkyboxRenderer, so slot 4 is +Z and slot 5 is −Z. A null face leaves
       // that side without an image.
       if (faces[0] != null)
           GLUtils.texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_X, 0, faces[0], 0);
       
       if (faces[1] != null)
           GLUtils.texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X, 0, faces[1], 0);

       if (faces[2] != null)
           GLUtils.texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y, 0, faces[2], 0);

       if (faces[3] != null)
           GLUtils.texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Y, 0, faces[3], 0);

       if (faces[5] != null)
           GLUtils.texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z, 0, faces[5], 0);

       if (faces[4] != null)
           GLUtils.texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Z, 0, faces[4], 0);

       GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

       return textureObjectIds[0];
   }
}
