package plugin.siren.ECS.Dao;

import javax.annotation.Nonnull;

/** The moral road a cultivator walks, read from their Yin-Yang lean (see DaoManager.getPath). */
public enum CultivationPath {

    RIGHTEOUS("server.cultivation.dao.path.righteous"),
    DEVIL("server.cultivation.dao.path.devil"),
    UNALIGNED("server.cultivation.dao.path.unaligned");

    private final String translationKey;

    CultivationPath(String translationKey) {
        this.translationKey = translationKey;
    }

    @Nonnull
    public String getTranslationKey() {
        return translationKey;
    }
}
