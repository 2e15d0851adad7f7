/*
 * Contract for starting one of three printout sequences against a node collection.
 */
package de.solraria.dtcorc;

public interface PrintoutSequence2{

    public static enum SequenceId{
        eSequenceID_Driver24HPrintout,
        eSequenceID_DriverActivitiesPrintout,
        eSequenceID_VehicleDiagramPrintout
    }

    public boolean startSequence(SequenceCollection sm, SequenceId id);
}
