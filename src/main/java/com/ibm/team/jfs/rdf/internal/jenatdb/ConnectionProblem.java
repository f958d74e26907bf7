package com.ibm.team.jfs.rdf.internal.jenatdb;

/**
 * Bit flags: several problems can be combined with OR and tested against ErrorMask or WarningMask.
 */
public interface ConnectionProblem {

    /**
     * Zero has no bits set, so it matches neither mask.
     */
    static final int    NoProblem                   = 0x0;

    static final int    ReadWritePermisssions       = 0x1;

    static final int    JenaFileModeHasChanged      = 0x2;                  // The FileMode of the jena storage has changed

    static final int    MappedOnZ                   = 0x4;
    static final int    MappedOnIBM15               = 0x8;
    static final int    MappedOnWindows             = 0x10;

    static final int    DirectOn64                  = 0x20;                 // The store was configured for direct access but is running 64-bit

    static final int    MappedOn32                  = 0x40;
    static final int    MappedOn64                  = 0x80;

    /**
     * PublicUrlChanged is one of the bits included in ErrorMask.
     */
    static final int    PublicUrlChanged            = 0x100;


    // NoWarnings marks that the connection is valid and open without warnings
    static final int    NoWarnings                  = 0x200;

    // ErrorMask identifies the error bits
    static final int    ErrorMask                   = ReadWritePermisssions | JenaFileModeHasChanged | MappedOnZ | MappedOnIBM15 | MappedOnWindows | MappedOn32 | MappedOn64 | PublicUrlChanged;
    
    // WarningMask identifies the warning bits
    static final int    WarningMask                 = NoWarnings;

}
