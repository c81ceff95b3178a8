package com.bradaria.storage.plugin.cyberark

public enum CyberArkErrorMessages {
    Connection_Error("Unable to connect to CyberArk. Check the vault address, its certificate and the vault credentials")

    final String messageDescription

    CyberArkErrorMessages(String messageDescription) {
        this.messageDescription = messageDescription
    }
}
