/*
 * Declares two operations: a setup call taking source, destination and masked Image2 objects,
 * layout, editor panels, restriction flags, a progress listener, a cancel key and an output file
 * name, and a query returning a boolean.
 */
package app.image;

import ji.document.DocumentPanel;
import ji.document.DocumentPanel2;
import ji.document.PageLayout;
import ji.v1event.ProgressListener;

public interface jiJ2Interface
{
 /**
  * memoryGuard and actionRestrictions arrive as array references, so implementations see the
  * caller's arrays, not copies.
  */
 public void initialize(Image2 src, Image2 dst,
                        Object [] memoryGuard,
                        Image2 masked,
                        PageLayout pl,
                        DocumentPanel2 editor,
                        boolean fromBackground,
                        boolean bRunInThread,
                        int actionId,
                        boolean [] actionRestrictions,
                        boolean isJI2OutFilePrefixed, boolean verify, DocumentPanel engine,
                        ProgressListener listener,
                        String cancelKey,
                        int progStart, String outfile);

 public boolean isAccepted();
}
