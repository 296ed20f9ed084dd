/**
 * Response buffer; allocateBody creates body with contentLength bytes, so contentLength must be set
 * first.
 */
public final class HttpResponse
{
  public byte[] body;
  public int contentLength;
  public int status;
  public String realm;
  public String nonce;
  public String opaque;

  public final void allocateBody()
  {
    body = new byte[contentLength];
  }
}
