package kz.dorrelio;

public interface Converter<I, O> {
    
    O convert(I i);
}
