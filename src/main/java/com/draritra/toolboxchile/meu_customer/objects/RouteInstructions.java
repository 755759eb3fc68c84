package com.draritra.toolboxchile.meu_customer.objects;

/**
 * One plain-text step of the driving directions to the customer.
 */
public class RouteInstructions {
    private String instruction;

    public RouteInstructions(String instruction) {
        this.instruction = instruction;
    }

    public String getInstruction() {
        return instruction;
    }
}
