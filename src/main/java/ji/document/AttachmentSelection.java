package ji.document;

/**
 * What the user chose in the save attachments dialog: the attachments to save and the folder to
 * save them in (empty or null when the dialog was cancelled).
 */
public class AttachmentSelection
{
    private final Attachment[] attachments;
    private final String directory;

    public AttachmentSelection(Attachment[] attachments, String directory)
    {
        this.attachments = attachments == null ? new Attachment[0] : attachments;
        this.directory = directory;
    }

    public Attachment[] getAttachments()
    {
        return attachments;
    }

    public String getDirectory()
    {
        return directory;
    }
}
