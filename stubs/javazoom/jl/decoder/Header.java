package javazoom.jl.decoder;

public class Header
{
}
