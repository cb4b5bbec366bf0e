/*
 * Builds the ordered name/value parameter lists that RequestFactory.getRequestURI turns into
 * storage-array API paths, one list per command such as show, create, delete, copy or expand. Each
 * method allocates a new list, fills it in a fixed order and returns it. Order matters because
 * getRequestURI appends parameters in list order: a named pair becomes /name/value, a nameless one
 * becomes a bare /value, and any parameter whose value is null or empty is skipped. For example,
 * getPoolsData yields /api/show/pools/type/virtual after the host, with each value passed through
 * getValueQuoted.
 */
package dorbevo.factory;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import dorbevo.dto.CloneSnapshotDTO;
import dorbevo.dto.DatastoreExpandDTO;
import dorbevo.dto.VolumeDTO;
import dorbevo.model.request.RequestParameter;

/**
 * Holds no state besides the logger, and each method returns a newly built list, so callers never
 * share a result.
 */
@Repository
public class RequestBuilder {

    /**
     * Used only by getVolumes; the other builders do not log.
     */
    private static final Logger LOGGER = Logger.getLogger(RequestBuilder.class
            .getName());

    /**
     * Method to get the Controller Info.
     *
     * @return List<RequestParameter>
     */
    public List<RequestParameter> getControllerData() {
        // The command is a named pair, show set to a resource, so the built path begins
        // /show/controllers.
        RequestParameter showPara = new RequestParameter();
        showPara.setName("show");
        showPara.setValue("controllers");

        List<RequestParameter> parameters = new ArrayList<RequestParameter>();
        parameters.add(showPara);
        return parameters;
    }

    /**
     * Method to get the Pools Info.
     *
     * @return List<RequestParameter>
     */
    public List<RequestParameter> getPoolsData() {
        RequestParameter showPara = new RequestParameter();
        showPara.setName("show");
        showPara.setValue("pools");

        // A second named pair narrows the listing; it renders after the show pair, giving
        // /show/pools/type/virtual.
        RequestParameter typePara = new RequestParameter();
        typePara.setName("type");
        typePara.setValue("virtual");

        List<RequestParameter> parameters = new ArrayList<RequestParameter>();
        parameters.add(showPara);
        parameters.add(typePara);
        return parameters;
    }

    /**
     * Method to get the System info.
     *
     * @return List<RequestParameter>
     */
    public List<RequestParameter> getSystemData() {
        RequestParameter showPara = new RequestParameter();
        showPara.setName("show");
        showPara.setValue("system");

        List<RequestParameter> parameters = new ArrayList<RequestParameter>();
        parameters.add(showPara);
        return parameters;
    }

    /**
     * Method for "show Version".
     *
     * @return List<RequestParameter>
     */
    public List<RequestParameter> getSystemVersion() {
        RequestParameter showPara = new RequestParameter();
        showPara.setName("show");
        showPara.setValue("version");

        List<RequestParameter> parameters = new ArrayList<RequestParameter>();
        parameters.add(showPara);
        return parameters;
    }

    /**
     * Method to get the FRU info.
     *
     * @return List<RequestParameter>
     */
    public List<RequestParameter> getFruData() {
        RequestParameter showPara = new RequestParameter();
        showPara.setName("show");
        showPara.setValue("frus");

        List<RequestParameter> parameters = new ArrayList<RequestParameter>();
        parameters.add(showPara);
        return parameters;
    }

    /**
     * Method to get the volumes.
     *
     * @return List<RequestParameter>
     */
    public List<RequestParameter> getVolumes() {
        LOGGER.info("START - Build request for 'show volumes'. ");
        RequestParameter showPara = new RequestParameter();
        showPara.setName("show");
        showPara.setValue("volumes");

        List<RequestParameter> parameters = new ArrayList<RequestParameter>();
        parameters.add(showPara);

        LOGGER.info("END - Build request for 'show volumes'. ");
        return parameters;
    }

    /**
     * To get the Disks Info.
     *
     * @return List<RequestParameter>
     */
    public List<RequestParameter> getDisks() {
        RequestParameter showPara = new RequestParameter();
        showPara.setName("show");
        showPara.setValue("disks");

        List<RequestParameter> parameters = new ArrayList<RequestParameter>();
        parameters.add(showPara);

        return parameters;
    }

    /**
     * To create a New Volume.
     *
     * @param volumeDTO
     *            VOlume DTO
     * @return List<RequestParameter>
     */
    public List<RequestParameter> createVolumeRequest(VolumeDTO volumeDTO) {
        List<RequestParameter> parameters = new ArrayList<RequestParameter>();

        RequestParameter parameter = new RequestParameter();
        parameter.setName("create");
        parameter.setValue("volume");
        parameters.add(parameter);

        parameter = new RequestParameter();
        // A null name turns the volume name into a bare path segment right after create/volume,
        // for example /create/volume/vol1/pool/A/size/50GiB. If the volume name is null or empty,
        // getRequestURI drops it and leaves no name segment.
        parameter.setName(null);
        parameter.setValue(volumeDTO.getVolumeName());
        parameters.add(parameter);

        parameter = new RequestParameter();
        parameter.setName("pool");
        parameter.setValue(volumeDTO.getPool());
        parameters.add(parameter);

        parameter = new RequestParameter();
        parameter.setName("size");
        // The suffix depends only on whether the unit string equals the enum name GB. Unit GB with
        // size 50 gives 50GiB, while any other unit, whether TB or unexpected text, falls through
        // to TiB. A null unit throws NullPointerException because equals is called on it.
        if (volumeDTO.getVolumeUnit().equals(VolumeDTO.StorageSize.GB.name())) {
            parameter.setValue(volumeDTO.getVolumeSize() + "GiB");
        } else {
            parameter.setValue(volumeDTO.getVolumeSize() + "TiB");
        }
        parameters.add(parameter);
        return parameters;
    }

    /**
     * Delete Volume Request Builder.
     *
     * @param volume
     *            Volume to be deleted
     * @return List<RequestParameter>
     */
    public List<RequestParameter> deleteVolumeRequest(String volume) {
        List<RequestParameter> parameters = new ArrayList<RequestParameter>();

        RequestParameter parameter = new RequestParameter();
        parameter.setName("delete");
        parameter.setValue("volumes");
        parameters.add(parameter);

        parameter = new RequestParameter();
        // Only the value is set, so this is not a named pair; with a null or empty name,
        // getRequestURI writes it as /<volume> after /delete/volumes.
        parameter.setValue(volume);
        parameters.add(parameter);
        return parameters;
    }

    /**
     * To create a 'Show Volumes' Request.
     *
     * @param volumeDTO
     * @return List<RequestParameter>
     */
    public List<RequestParameter> showVolumesRequest(VolumeDTO volumeDTO) {
        List<RequestParameter> parameters = new ArrayList<RequestParameter>();

        RequestParameter parameter = new RequestParameter();
        parameter.setName("show");
        parameter.setValue("volumes");
        parameters.add(parameter);

        parameter = new RequestParameter();
        // If the DTO's volume name is null or empty, this parameter is skipped when the URI is
        // built, so the request collapses to /show/volumes with no name filter.
        parameter.setValue(volumeDTO.getVolumeName());
        parameters.add(parameter);
        return parameters;
    }

    /**
     * To get the details about a volume using VolumeName.
     *
     * @param volume
     *            Volume DTO
     * @return List<RequestParameter>
     */
    public List<RequestParameter> getVolumeDetailsByVolumeName(VolumeDTO volume) {
        List<RequestParameter> parameters = new ArrayList<RequestParameter>();

        RequestParameter parameter = new RequestParameter();
        parameter.setName("show");
        parameter.setValue("volumes");
        parameters.add(parameter);

        parameter = new RequestParameter();
        // details is a value-only segment and must stay between the command and the name,
        // producing /show/volumes/details/<name>.
        parameter.setValue("details");
        parameters.add(parameter);

        parameter = new RequestParameter();
        parameter.setValue(volume.getVolumeName());
        parameters.add(parameter);
        return parameters;
    }

    /**
     * Get Ports Data.
     *
     * @return List<RequestParameter>
     */
    public List<RequestParameter> getPortsData() {
        RequestParameter showPara = new RequestParameter();
        showPara.setName("show");
        showPara.setValue("ports");

        List<RequestParameter> parameters = new ArrayList<RequestParameter>();
        parameters.add(showPara);
        return parameters;
    }

    /**
     * Copy Volume parameter Builder.
     *
     * @param cloneSnapshotDTO
     *            CloneSnapshotDTO
     * @return List<RequestParameter>
     */
    public List<RequestParameter> copyVolume(CloneSnapshotDTO cloneSnapshotDTO) {
        List<RequestParameter> parameters = new ArrayList<RequestParameter>();

        RequestParameter parameter = new RequestParameter();
        parameter.setName("copy");
        parameter.setValue("volume");
        parameters.add(parameter);

        parameter = new RequestParameter();
        // The order yields /copy/volume/destination-pool/<pool>/<snapshot>/name/<new name>: the
        // snapshot name is a bare segment between the destination pool and the new name, so
        // reordering these parameters changes the path.
        parameter.setName("destination-pool");
        parameter.setValue(cloneSnapshotDTO.getPool());
        parameters.add(parameter);

        parameter = new RequestParameter();
        parameter.setValue(cloneSnapshotDTO.getSnapshotName());
        parameters.add(parameter);

        parameter = new RequestParameter();
        parameter.setName("name");
        parameter.setValue(cloneSnapshotDTO.getNewDatastoreName());
        parameters.add(parameter);
        return parameters;
    }

    /**
     * Show Volume Copy parameter builder.
     *
     * @return List<RequestParameter>
     */
    public List<RequestParameter> showCopyVolume() {
        List<RequestParameter> parameters = new ArrayList<RequestParameter>();

        RequestParameter showPara = new RequestParameter();
        showPara.setName("show");
        showPara.setValue("volume-copies");
        parameters.add(showPara);
        return parameters;
    }

    /**
     * Show Maps parameter builder.
     *
     * @param volumeName
     *            volumeName
     * @return List<RequestParameter>
     */
    public List<RequestParameter> showMaps(String volumeName) {
        List<RequestParameter> parameters = new ArrayList<RequestParameter>();

        final RequestParameter parameter = new RequestParameter();
        parameter.setName("show");
        parameter.setValue("maps");
        parameters.add(parameter);

        // The volume name follows /show/maps as a bare segment; a null or empty name is skipped,
        // leaving /show/maps alone.
        final RequestParameter volumeNamePara = new RequestParameter();
        volumeNamePara.setValue(volumeName);
        parameters.add(volumeNamePara);
        return parameters;
    }

    /**
     * Expand Volume parameter builder.
     *
     * @param data
     *            DatastoreExpandDTO
     * @return List<RequestParameter>
     */
    public List<RequestParameter> expandVolume(DatastoreExpandDTO data) {
        List<RequestParameter> parameters = new ArrayList<RequestParameter>();

        RequestParameter parameter = new RequestParameter();
        parameter.setName("expand");
        parameter.setValue("volume");
        parameters.add(parameter);

        parameter = new RequestParameter();
        // Here size is the value of a nameless parameter, and the amount follows as another
        // nameless parameter. The rendered path /expand/volume/size/10GiB/<volume> matches what a
        // named size pair would give, with the volume name last.
        parameter.setValue("size");
        parameters.add(parameter);

        parameter = new RequestParameter();
        // This uses the same unit rule as createVolumeRequest: the unit is compared with the enum
        // name GB, anything else yields TiB, and a null unit throws NullPointerException.
        if (data.getDatastoreSizeUnit().equals(VolumeDTO.StorageSize.GB.name())) {
            parameter.setValue(data.getDatastoreSizeToIncrease() + "GiB");
        } else {
            parameter.setValue(data.getDatastoreSizeToIncrease() + "TiB");
        }
        parameters.add(parameter);

        parameter = new RequestParameter();
        // A null or empty volume name is dropped by getRequestURI, so the path would end at the
        // size with no target volume.
        parameter.setValue(data.getVolumeName());
        parameters.add(parameter);
        return parameters;
    }
}
