package com.melnevo.service.search.result;

/** Substructure of a {@link SearchResult}. */
public interface IResultInfo {

}
