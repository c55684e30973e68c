/*
 * Integer resource IDs from which the skybox shader sources are read.
 */
package com.lanvibex.viewer;

public final class ResourceIds {
   public static final class ShaderIds {
      public static final int skybox_fragment_shader = 2131558400;
      public static final int skybox_vertex_shader = 2131558401;
   }
}
