/**
 * Response buffer; allocate creates data with size bytes, so size must be set first.
 */
public final class HttpResponse
{
  public byte[] data;
  public int size;
  public int offset;
  public String mimeType;
  public String description;
  public String path;

  public final void allocate()
  {
    data = new byte[size];
  }
}
