package constants;

/**
 * The social networks a DNA account can be attached to. Stored by name.
 */
public enum SocialNetworks {

    Vkontakte("vk"),
    Facebook("fb");

    // the friend ids of this network begin with this prefix in social.friends
    private final String tableIdPrefix;

    SocialNetworks(String tableIdPrefix) {
        this.tableIdPrefix = tableIdPrefix;
    }

    public String getTableIdPrefix() {
        return tableIdPrefix;
    }
}
