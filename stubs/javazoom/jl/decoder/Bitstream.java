package javazoom.jl.decoder;

public class Bitstream
{
}
