package org.bouncycastle.pkcs.bc;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.ExtendedDigest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.operator.MacCalculator;
import org.bouncycastle.pkcs.PKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.PKCS12MacCalculatorBuilderProvider;

/**
 * Builder for generating PKCS12MacCalculatorBuilderProvider that use a Bouncy Castle
 * ExtendedDigest, defaulting to SHA-1.
 */
public class BcPKCS12MacCalculatorBuilderProviderBuilder
        implements PKCS12MacCalculatorBuilderProvider
{
    private ExtendedDigest digest;
    private AlgorithmIdentifier digestAlgorithmIdentifier;

    /**
     * base constructor - SHA-1 digest algorithm is default.
     */
    public BcPKCS12MacCalculatorBuilderProviderBuilder()
    {
        // The default identifier pairs the SHA-1 OID with explicit NULL parameters.
        this(new SHA1Digest(), new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE));
    }

    /**
     * Constructor for an alternate digest algorithm.
     *
     * @param digest digest algorithm to be used for MAC calculator builders.
     * @param digestAlgorithmIdentifier the AlgorithmIdentifier for the digest being used.
     */
    public BcPKCS12MacCalculatorBuilderProviderBuilder(ExtendedDigest digest, AlgorithmIdentifier digestAlgorithmIdentifier)
    {
        this.digest = digest;
        this.digestAlgorithmIdentifier = digestAlgorithmIdentifier;
    }

    @Override
    public PKCS12MacCalculatorBuilder get(final AlgorithmIdentifier algorithmIdentifier)
    {
        return new PKCS12MacCalculatorBuilder()
        {
            @Override
            public MacCalculator build(char[] password)
            {
                // Salt, iteration count and the digest's identifier come from the identifier given
                // to get() and are parsed again on every build.
                PKCS12PBEParams params = PKCS12PBEParams.getInstance(algorithmIdentifier.getParameters());

                // This one digest object is passed to every calculator built from this provider.
                return PKCS12PBEUtils.createMacCalculator(algorithmIdentifier.getAlgorithm(), digest, params, password);
            }

            @Override
            public AlgorithmIdentifier getDigestAlgorithmIdentifier()
            {
                // This reports the digest named by the identifier passed to get().
                return new AlgorithmIdentifier(algorithmIdentifier.getAlgorithm(), DERNull.INSTANCE);
            }
        };
    }
}
